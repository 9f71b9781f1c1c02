package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * A row of a single-choice list: its text and whether it is the checked one.
 */
public class SimpleItemBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String itemName;
	private boolean check;

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
