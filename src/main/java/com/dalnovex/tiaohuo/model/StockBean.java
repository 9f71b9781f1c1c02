/*
 * Holds one stock report row as six text fields with plain accessors and no logic; quantities and
 * money stay exactly as set.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * One row of the stock report (socket TMBStorageReport): quantity (amt), sellable value (sale), purchase unit price (price) and cost.
 */
public class StockBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String unitName;
	private String amt;
	private String sale;
	/**
	 * None of amt, sale, price and cost is derived from another here; each holds the text it was
	 * set to, so cost is not checked against amt times price.
	 */
	private String price;
	private String cost;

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

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public String getSale() {
		return sale;
	}

	public void setSale(String sale) {
		this.sale = sale;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}
}
