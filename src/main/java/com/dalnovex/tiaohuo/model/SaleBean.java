package com.dalnovex.tiaohuo.model;

/**
 * One row of the sales report (socket TMBSaleReport): a purchase row's fields and the profit.
 */
public class SaleBean extends PurchaseBean {
	private static final long serialVersionUID = 1L;
	private String profit;
	private String profitRate;

	public String getProfit() {
		return profit;
	}

	public void setProfit(String profit) {
		this.profit = profit;
	}

	public String getProfitRate() {
		return profitRate;
	}

	public void setProfitRate(String profitRate) {
		this.profitRate = profitRate;
	}
}
