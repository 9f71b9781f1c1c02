package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * An id and name pair: a report filter choice or a member rank.
 */
public class BaseItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;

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
}
