package nst.terminal;

/**
 * The SurchargePurchase class implements the Terminal Command Surcharge Purchase class. <BR>
 * 
 * 
 */
public class SurchargePurchase extends Command {

	// -----------------------------------------------------------------------------------------
	/***
	 * Instantiates a new SurchargePurchase
	 * @param orderId The Order ID for the transaction
	 * @param amount The transaction amount
	 * @param debitSurchargeAmount Debit Surcharge Amount for the transaction
	 * @param creditSurchargeAmount Credit Surcharge Amount for the transaction
	 * @param cust_id The Customer ID
	 */
	public SurchargePurchase(String orderId, String amount,
			String debitSurchargeAmount, String creditSurchargeAmount,
			String cust_id) {
		// Both surcharge amounts are stored exactly as given. This form sets no card number,
		// expiry date or transaction number.
		this.orderId = orderId;
		this.amount = amount;
		this.cust_id = cust_id;
		this.debitSurchargeAmount = debitSurchargeAmount;
		this.creditSurchargeAmount = creditSurchargeAmount;
		// Same transaction code "00" as the card-number constructor.
		transCode = "00";
	}

	// ----------------------------------------------------------------
	/**
	 * Instantiates a new SurchargePurchase with a card number
	 * @param orderId The Order ID for the transaction
	 * @param amount The transaction amount
	 * @param debitSurchargeAmount Debit Surcharge Amount for the transaction
	 * @param creditSurchargeAmount Credit Surcharge Amount for the transaction
	 * @param cust_id The Customer ID
	 * @param cc_num Credit Card number
	 */
	public SurchargePurchase(String orderId, String amount,
			String debitSurchargeAmount, String creditSurchargeAmount,
			String cust_id, String cc_num) {
		this.orderId = orderId;
		this.amount = amount;
		this.cust_id = cust_id;
		this.debitSurchargeAmount = debitSurchargeAmount;
		this.creditSurchargeAmount = creditSurchargeAmount;
		// The card number is the only value this constructor adds over the other one.
		this.cc_num = cc_num;
		transCode = "00";
	}

}
