package com.dalnovex.tiaohuo.socket;

import java.io.Serializable;

/**
 * One typed parameter of a report request: its key, its type ("integer" or "string") and its
 * value as text.
 */
public class Parameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String type;
	private String value;

	public Parameter(String key, String type, String value) {
		this.key = key;
		this.type = type;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
