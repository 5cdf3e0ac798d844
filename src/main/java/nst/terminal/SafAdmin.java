package nst.terminal;

/**
 * The SafAdmin class handles the Terminal Command SAF Admin class. <BR>
 * 
 * 
 */
public class SafAdmin extends Command {

	// -----------------------------------------------------------------------------------------
	/***
	 * Instantiates a new SAF Admin Command
	 * @param safAction a String describing the SAF action
	 * @param orderId The Order ID for the transaction
	 */
	public SafAdmin(String safAction, String orderId) {
		// A non-blank action is stored in this.safAction. A null, empty or all-whitespace action
		// leaves this.safAction unset and uses "85".
		this.orderId = orderId;

		if (safAction != null && !safAction.trim().equals("")) {
			this.safAction = safAction;
		} else {
			// default SAF action, used only as the transaction code
			safAction = "85";
		}
		// The action becomes the transaction code untrimmed; trim is used only for the blank
		// check.
		transCode = safAction;

	}

}
