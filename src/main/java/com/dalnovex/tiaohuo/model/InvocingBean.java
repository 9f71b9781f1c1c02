/*
 * Carries one stock flow report row as seven text fields with plain getters and setters and no
 * logic. Values are stored exactly as set, so quantities stay strings and any sum or comparison
 * needs parsing by the caller.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * One row of the stock flow report (socket TMBJxcReport): opening (org), in (inn), out (out) and balance (bal).
 */
public class InvocingBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String unitName;
	/**
	 * Opening, in, out and balance are kept independently; nothing here derives bal from org, inn
	 * and out, so each holds only the text it was given.
	 */
	private String org;
	private String inn;
	private String out;
	private String bal;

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

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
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
