/*
 * String constants for socket query modes and the reply message key.
 */
package com.dalnovex.tiaohuo.socket;

public class Method {
	/**
	 * 查询classname
	 */
	public static final String CLS = "classname";
	
	/**
	 * sql查询方式
	 */
	public static final String SQL = "sql";
	
	/**
	 * 返回消息提示
	 */
	public static final String MSG = "message";
}
