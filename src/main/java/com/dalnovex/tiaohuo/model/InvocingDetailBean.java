/*
 * Holds one movement line of the stock flow detail as six text fields with plain accessors;
 * nothing is parsed or checked, so type and time keep whatever text was set and an unset field
 * stays null.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * One movement in the stock flow detail (socket TMBJxcListReport).
 */
public class InvocingDetailBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String type;
	private String time;
	private String unitName;
	/**
	 * inn, out and bal carry the same-named columns as InvocingBean, but for a single movement.
	 */
	private String inn;
	private String out;
	private String bal;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getInn() {
		return inn;
	}

	public void setInn(String inn) {
		this.inn = inn;
	}

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public String getBal() {
		return bal;
	}

	public void setBal(String bal) {
		this.bal = bal;
	}
}
