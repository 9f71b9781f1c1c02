/* Stand-in for the AMap location SDK (outside code, not served): the error of one location fix. */
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 0: the fix has no error. */
	public static final int ERROR_CODE_NONE = 0;
	/** No position is configured for this stand-in (see LocationManagerProxy). */
	public static final int ERROR_CODE_FAILURE_LOCATION = 33;

	private final int errorCode;

	public AMapLocException() {
		this(ERROR_CODE_NONE, "success");
	}

	public AMapLocException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
