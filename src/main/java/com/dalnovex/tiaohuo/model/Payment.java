package com.dalnovex.tiaohuo.model;

/**
 * A payment method (socket TMBPayment), naming the income report's payment columns.
 */
public class Payment extends BaseItem {
	private static final long serialVersionUID = 1L;
}
