/*
 * Holds a category's id, creation date and name as text with plain accessors; Tenant keeps a list
 * of these in its products field.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * A shop category of an order's shop.
 */
public class ProductCategoryTenants implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * createDate is text here, unlike the long createDate of OrderItems, so it cannot be compared
	 * as a number without parsing.
	 */
	private String createDate;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
