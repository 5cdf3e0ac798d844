/*
 * Checked exception carrying a numeric error code; the int constructor derives its message from
 * the code, while the message-only constructor leaves the code at UNKNOWN_ERROR.
 */
package com.callelia.terminal;

public class TerminalException extends Exception {

	public final static int BLUETOOTH_NOT_ENABLED = 201;
	public final static int SOCKET_ACQUISITION_FAILED = 202;
	public final static int UNKNOWN_ERROR = 999;

	private int errorCode = UNKNOWN_ERROR;

	public TerminalException(int errorCode) {
		super(getErrorMessage(errorCode));
		this.errorCode = errorCode;
	}

	public TerminalException(String msg) {
		super(msg);
	}

	/**
	 * Any code other than the two named ones, including 999, maps to the generic message.
	 */
	public static String getErrorMessage(int errCode) {
		switch (errCode) {
		case BLUETOOTH_NOT_ENABLED:
			return new String("Bluetooth not enabled");
		case SOCKET_ACQUISITION_FAILED:
			return new String("Failed to acquire socket");
		default:
			return new String("Unknown Error");
		}
	}

	public int getErrorCode() {
		return errorCode;
	}
}
