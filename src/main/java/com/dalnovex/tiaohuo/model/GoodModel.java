package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * One model row of a product being edited: model name, colour, price and stock; id is the variant's id on the server.
 */
public class GoodModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String color;
	private String price;
	private String stock;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getStock() {
		return stock;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}
}
