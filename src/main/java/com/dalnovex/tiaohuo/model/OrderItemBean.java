/*
 * Carries one order line's display data through plain accessors; price is a double and quantity an
 * int, so unset values read 0.0 and 0 rather than null. OrderItems extends it with id, date and
 * product.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * One line of an order: product name, picture, unit price, quantity and packing unit.
 */
public class OrderItemBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fullName;
	/**
	 * No line total is stored; a caller needing one multiplies price by quantity, e.g. 2.5 × 4
	 * gives 10.0.
	 */
	private double price;
	private int quantity;
	private String thumbnail;
	private String packagUnitName;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getPackagUnitName() {
		return packagUnitName;
	}

	public void setPackagUnitName(String packagUnitName) {
		this.packagUnitName = packagUnitName;
	}
}
