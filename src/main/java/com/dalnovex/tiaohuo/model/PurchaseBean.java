/*
 * Holds one purchase report row as five text fields with plain accessors; SaleBean extends it with
 * profit columns, so a field added here also appears in every sales row.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * One row of the purchase report (socket TMBStockReport).
 */
public class PurchaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String unitName;
	/**
	 * amount, price and money are kept as given; the class never computes money from amount times
	 * price.
	 */
	private String amount;
	private String price;
	private String money;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
