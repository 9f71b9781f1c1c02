package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * One row of the business analysis report (socket TMBAnlyReport): name, customer traffic (kll), sales amount (mny), average spend (price) and category count (amt).
 */
public class BusinessAnalysis implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String amt;
	private String price;
	private String kll;
	private String mny;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getKll() {
		return kll;
	}

	public void setKll(String kll) {
		this.kll = kll;
	}

	public String getMny() {
		return mny;
	}

	public void setMny(String mny) {
		this.mny = mny;
	}
}
