/*
 * Holds a shop's identity and contact data as text fields, plus a list of its categories, with
 * plain accessors. products starts null, not empty, so callers must check before iterating.
 * setProducts stores the given list reference without copying it, so later changes to that list
 * show through getProducts.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.List;

/**
 * The shop of an order.
 */
public class Tenant implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String createDate;
	private String name;
	private String logo;
	private String thumbnail;
	/**
	 * score is text, so ordering shops by it needs parsing first.
	 */
	private String score;
	private String telephone;
	private List<ProductCategoryTenants> products;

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

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public List<ProductCategoryTenants> getProducts() {
		return products;
	}

	public void setProducts(List<ProductCategoryTenants> products) {
		this.products = products;
	}
}
