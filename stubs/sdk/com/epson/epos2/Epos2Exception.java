package com.epson.epos2;

/**
 * Stand-in for the Epson ePOS2 SDK's Epos2Exception (the real one ships with the app): a failed
 * call, with its error status.
 */
public class Epos2Exception extends Exception {
	public static final int ERR_CONNECT = 2;
	public static final int ERR_PROCESSING = 7;

	private final int errorStatus;

	public Epos2Exception(int errorStatus, Throwable cause) {
		super("ePOS2 error " + errorStatus, cause);
		this.errorStatus = errorStatus;
	}

	public int getErrorStatus() {
		return errorStatus;
	}
}
