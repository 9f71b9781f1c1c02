/*
 * Runs ValidateHelper.isChineseString on "中国" and prints the boolean result.
 */
package com.dalnovex.tiaohuo.helper;

class ExpressionTest {
	
	public static void main(String[] args) {
		Boolean print=false;
		print=ValidateHelper.isChineseString("中国");
		System.out.println(print);
	}

}
