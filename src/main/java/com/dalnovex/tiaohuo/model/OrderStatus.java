package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * One status of an order: status code (waitShipping, waitPay...) and its text.
 */
public class OrderStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private String status;
	private String desc;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
