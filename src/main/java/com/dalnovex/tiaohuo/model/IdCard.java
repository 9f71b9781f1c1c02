package com.dalnovex.tiaohuo.model;

import java.io.Serializable;

/**
 * The real-name check of a user: authStatus none/wait/success/fail, memo holds the reason of a refusal.
 */
public class IdCard implements Serializable {
	private static final long serialVersionUID = 1L;
	private String authStatus;
	private String memo;

	public String getAuthStatus() {
		return authStatus;
	}

	public void setAuthStatus(String authStatus) {
		this.authStatus = authStatus;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
