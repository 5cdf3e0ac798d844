package nst.terminal;

/**
 *
 * The TerminalException class includes all the
 * Error Code values.
 * 
 */
public class TerminalException extends Exception {

	private TerminalReceipt termReceipt;
	private String msg;
	private int errorCode;

	/**
	 * Codes 100 to 123 are consecutive. UNKNOWN_ERR at 999 and NO_ERR at 0 sit outside that range.
	 */
	public static final int UNSET_PROPERTY_ERR = 100;
	public static final int LANGUAGE_ERR = 101;
	public static final int NO_SESSION_KEYS_ERR = 102;
	public static final int MAG_READ_ERR = 103;
	public static final int NO_DISPLAY_HANDLER_ERR = 104;
	public static final int NO_TRANSACTION_COMPLETED_HANDLER_ERR = 105;
	public static final int NO_RECEIPT_HANDLER_ERR = 106;
	public static final int CONCURRENT_TRANSACTION_ERR = 107;
	public static final int NETWORK_CONNECTION_ERR = 108;
	public static final int BAD_DATA_SENT_TO_HOST_ERR = 109;
	public static final int HOST_SYSTEM_ERR = 110;

	public static final int TRACK2_PARSE_ERR = 111;
	public static final int AMOUNT_NOT_VERIFIED_ERR = 112;
	public static final int COMMAND_TIMEOUT_ERR = 113;
	public static final int PIN_ENTRY_ERR = 114;
	public static final int ACCOUNT_NOT_VERIFIED_ERR = 115;
	public static final int BAD_PARAMETER_ERR = 116;
	public static final int MAC_NOT_VERIFIED_ERR = 117;

	public static final int SPED_CLOSED_ERR = 118;
	public static final int NO_STATUS_HANDLER_ERR = 119;
	public static final int TIP_NOT_VERIFIED_ERR = 120;
	public static final int TIP_TYPE_NOT_VERIFIED_ERR = 121;
	public static final int TIP_AMOUNT_NOT_VERIFIED_ERR = 122;
	public static final int POSPAD_ERR = 123;

	// Unknown/ Unspecified Error Code
	public static final int UNKNOWN_ERR = 999;

	public static final int NO_ERR = 0;

	private int pospadErrorCode;

	// -----------------------------------------------------------------------------------------
	/**
	 * Instantiates a new TerminalException Object.
	 * @param msg a String containing the exception message
	 * @param error an Error Code
	 */
	public TerminalException(String msg, int error) {
		// The superclass message and msg both come from getPospadError, so they always match.
		// errorCode is kept exactly as passed in.
		super(getPospadError(msg, error));
		this.msg = getPospadError(msg, error);
		this.errorCode = error;
	}

	// -----------------------------------------------------------------------------------------
	/**
	 * Retrieve the error code 
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	private static String getPospadError(String msg, int error) {

		// Only POSPAD_ERR with an all-digit message is rewritten: "42" becomes "Pospad Error Code:
		// 42". Other codes return msg unchanged, even when msg is null.
		if (error != POSPAD_ERR) {
			return msg;
		}

		// "\\d+" needs at least one digit, so an empty message is returned unchanged. A null
		// message with POSPAD_ERR throws NullPointerException here.
		if (!msg.matches("\\d+")) {
			return msg;
		}

		// Support reporting of numeric POSPAD errors
		return new String("Pospad Error Code: " + msg);
	}

	/**
	 * Retrieve the error message based on an Error Code.
	 * @param error the Error Code
	 * @return the Error Message
	 */
	public static String getErrorMessageFromErrorCode(int error) {

		// Only the three network and host codes have text. Every other code, NO_ERR included,
		// yields an empty string.
		String errorMsg = "";

		switch (error) {
		case NETWORK_CONNECTION_ERR: {
			errorMsg = new String("Could not send transaction to host.");
			break;
		}
		case BAD_DATA_SENT_TO_HOST_ERR: {
			errorMsg = new String("Data sent to host could not be processed.");
			break;
		}
		case HOST_SYSTEM_ERR: {
			errorMsg = new String("Host system could not process transaction.");
			break;
		}

		default: {
		}

		}

		return errorMsg;

	}

}
