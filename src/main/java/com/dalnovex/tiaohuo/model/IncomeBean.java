/*
 * Holds a name, a total, a cash value and nine PAY_ values, all as strings, with plain getters and
 * setters and no parsing of its own.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

public class IncomeBean implements Serializable {

	private static final long serialVersionUID = 5499983240396274286L;
	/**
	 * Every field starts as an empty string, so a getter returns "" rather than null for any value
	 * never set, and readers can use the values as text without a null check.
	 */
	private String name = "";
	private String total = "";
	private String cash = "";
	private String PAY_B = "";
	private String PAY_C = "";
	private String PAY_D = "";
	private String PAY_E = "";
	private String PAY_F = "";
	private String PAY_G = "";
	private String PAY_H = "";
	private String PAY_I = "";
	private String PAY_J = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getCash() {
		return cash;
	}

	public void setCash(String cash) {
		this.cash = cash;
	}

	public String getPAY_B() {
		return PAY_B;
	}

	/**
	 * The parameter's lower-case first letter keeps it distinct from the field, which is why the
	 * assignment needs no this.
	 */
	public void setPAY_B(String pAY_B) {
		PAY_B = pAY_B;
	}

	public String getPAY_C() {
		return PAY_C;
	}

	public void setPAY_C(String pAY_C) {
		PAY_C = pAY_C;
	}

	public String getPAY_D() {
		return PAY_D;
	}

	public void setPAY_D(String pAY_D) {
		PAY_D = pAY_D;
	}

	public String getPAY_E() {
		return PAY_E;
	}

	public void setPAY_E(String pAY_E) {
		PAY_E = pAY_E;
	}

	public String getPAY_F() {
		return PAY_F;
	}

	public void setPAY_F(String pAY_F) {
		PAY_F = pAY_F;
	}

	public String getPAY_G() {
		return PAY_G;
	}

	public void setPAY_G(String pAY_G) {
		PAY_G = pAY_G;
	}

	public String getPAY_H() {
		return PAY_H;
	}

	public void setPAY_H(String pAY_H) {
		PAY_H = pAY_H;
	}

	public String getPAY_I() {
		return PAY_I;
	}

	public void setPAY_I(String pAY_I) {
		PAY_I = pAY_I;
	}

	public String getPAY_J() {
		return PAY_J;
	}

	public void setPAY_J(String pAY_J) {
		PAY_J = pAY_J;
	}

}
