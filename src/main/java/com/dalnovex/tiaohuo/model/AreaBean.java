/*
 * Plain Serializable holder for one area of the server's area tree. DeliveryCenter.fill builds it
 * from a centre's area object: the text fields through Base.str, so they are null when absent.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * An area of the server's area tree (a user's, a community's or a delivery centre's area).
 */
public class AreaBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * DeliveryCenter.fill reads this with optInt, so a missing or non-numeric id becomes 0 rather
	 * than null.
	 */
	private int id;
	private String createDate;
	private String modifyDate;
	private String name;
	private String code;
	private String fullName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
