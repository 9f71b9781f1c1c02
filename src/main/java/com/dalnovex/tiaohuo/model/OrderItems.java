package com.dalnovex.tiaohuo.model;

/**
 * One line of an order in the order list: an OrderItemBean with its id, date and product.
 */
public class OrderItems extends OrderItemBean {
	private static final long serialVersionUID = 1L;
	private int id;
	private long createDate;
	private GoodBean product;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public GoodBean getProduct() {
		return product;
	}

	public void setProduct(GoodBean product) {
		this.product = product;
	}
}
