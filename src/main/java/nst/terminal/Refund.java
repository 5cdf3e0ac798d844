/*
 * Builds a terminal refund command with transaction code 04, shaped like the purchase correction.
 * The constructor stores the order, transaction and card details in inherited fields.
 * setResponseKeys picks a response layout from the inherited deviceType, and generateRequest adds
 * one parameter after the base request. The I6 and I9 index arrays hold the same names as the
 * purchase correction's, but each responseKeys list puts CvmIndicator through UniqueTransactionId
 * before the EMV fields. The I9 branch here has no ExpiryDateServiceCode modifier.
 */
package nst.terminal;

import java.util.LinkedHashMap;

/**
 * The Refund class implements the Terminal Command Refund class.<BR>
 * 
 * Note: This class supports Terminal I9 and I6.
 * 
 * 
 */
public class Refund extends Command {

	// -----------------------------------------------------------------------------------------
	/***
	 * Instantiates a new Refund.
	 * @param orderId Order ID for transaction
	 * @param txnNumber Transaction number
	 * @param amount Transaction amount
	 * @param cc_num Credit card number
	 * @param cc_expdate Credit card expiration date
	 * @param extra unused
	 * @param ecom E-commerce indicator
	 */
	public Refund(String orderId, String txnNumber, String amount,
			String cc_num, String cc_expdate, String extra, String ecom) {

		// As in the purchase correction, the extra argument is accepted but not stored.
		this.txnNumber = txnNumber;
		this.orderId = orderId;
		this.amount = amount;
		this.cc_num = cc_num;
		this.cc_expdate = cc_expdate;
		this.ecom = ecom;

		// Fixed transaction code that marks this command as a refund rather than the purchase
		// correction's 11.
		transCode = "04";

	}

	/** 
	 * Set the terminal response expected for this transaction.
	 */
	public void setResponseKeys() {

		// A null deviceType, or anything other than exactly I6 or I9, sets nothing, so the
		// structures keep any earlier values; deviceType must be set first.
		if (deviceType == null) {

		} else if (deviceType.equals("I6")) {

			// Slot order matters: for example, slot 7 is ResponseCode, which is also the first key
			// placed in responseModifiers below.
			responseKeyIndex = new String[28];
			responseKeyIndex[0] = "PospadResponseCode";
			responseKeyIndex[1] = "TransType";
			responseKeyIndex[2] = "TransDateTime";
			responseKeyIndex[3] = "CentAmount";
			responseKeyIndex[4] = "Pan";
			responseKeyIndex[5] = "ExpiryDate";
			responseKeyIndex[6] = "ISOResponseCode";
			responseKeyIndex[7] = "ResponseCode";
			responseKeyIndex[8] = "AuthCode";
			responseKeyIndex[9] = "UniqueTransactionId";
			responseKeyIndex[10] = "LanguageCode";
			responseKeyIndex[11] = "TerminalId";
			responseKeyIndex[12] = "SwipeIndicator";
			responseKeyIndex[13] = "AccountType";
			responseKeyIndex[14] = "CardName";
			responseKeyIndex[15] = "CvmIndicator";
			responseKeyIndex[16] = "SAFIndicator";
			responseKeyIndex[17] = "LogonRequired";
			responseKeyIndex[18] = "AID";
			responseKeyIndex[19] = "AppLabel";
			responseKeyIndex[20] = "AppPreferredName";
			responseKeyIndex[21] = "ARQC";
			responseKeyIndex[22] = "TVRARQC";
			responseKeyIndex[23] = "TCACC";
			responseKeyIndex[24] = "TVRTCACC";
			responseKeyIndex[25] = "TSI";
			responseKeyIndex[26] = "EMVCashBackAmount";
			responseKeyIndex[27] = "EMVEchoData";

			// These 21 names all come from the index above; PospadResponseCode, TerminalId,
			// CardName, SAFIndicator, LogonRequired, EMVCashBackAmount and EMVEchoData are left
			// out, 7 of the 28.
			responseKeys = new String[] { "TransDateTime", "ISOResponseCode",
					"ResponseCode", "AuthCode", "TransType", "CentAmount",
					"CvmIndicator", "Pan", "SwipeIndicator", "AccountType",
					"LanguageCode", "ExpiryDate", "UniqueTransactionId", "AID",
					"AppLabel", "AppPreferredName", "ARQC", "TVRARQC", "TCACC",
					"TVRTCACC", "TSI" };

			// map responseKeys with additional processing
			responseModifiers = new LinkedHashMap<String, String>();
			// Five entries kept in insertion order; TransDate and TransTime share one method-name
			// string.
			responseModifiers.put("ResponseCode", "getMLSPDHResponseCode");
			responseModifiers.put("ReferenceNumber", "concatReferenceNumber");
			responseModifiers.put("TransDate", "getTransDateAndTransTime");
			responseModifiers.put("TransTime", "getTransDateAndTransTime");
			responseModifiers.put("Amount", "getTransAmount");

		} else if (deviceType.equals("I9")) {

			// All 28 slots, 0 through 27, are filled; CardType sits at 25 and EncryptedCardInfo at
			// 26.
			responseKeyIndex = new String[28];
			responseKeyIndex[0] = "PospadResponseCode";
			responseKeyIndex[1] = "TransType";
			responseKeyIndex[2] = "TransDateTime";
			responseKeyIndex[3] = "CentAmount";
			responseKeyIndex[4] = "Pan";
			responseKeyIndex[5] = "ExpiryDate";
			responseKeyIndex[6] = "ISOResponseCode";
			responseKeyIndex[7] = "ResponseCode";
			responseKeyIndex[8] = "AuthCode";
			responseKeyIndex[9] = "UniqueTransactionId";
			responseKeyIndex[10] = "LanguageCode";
			responseKeyIndex[11] = "TerminalId";
			responseKeyIndex[12] = "SwipeIndicator";
			responseKeyIndex[13] = "AccountType";
			responseKeyIndex[14] = "AID";
			responseKeyIndex[15] = "AppLabel";
			responseKeyIndex[16] = "AppPreferredName";
			responseKeyIndex[17] = "CardName";
			responseKeyIndex[18] = "ARQC";
			responseKeyIndex[19] = "TVRARQC";
			responseKeyIndex[20] = "TCACC";
			responseKeyIndex[21] = "TVRTCACC";
			responseKeyIndex[22] = "CvmIndicator";
			responseKeyIndex[23] = "TSI";
			responseKeyIndex[24] = "EMVCashBackAmount";
			responseKeyIndex[25] = "CardType";
			responseKeyIndex[26] = "EncryptedCardInfo";
			responseKeyIndex[27] = "EMVEchoData";

			// 22 names: the I6 list with CardType inserted right after UniqueTransactionId, at
			// position 13 counting from 0.
			responseKeys = new String[] { "TransDateTime", "ISOResponseCode",
					"ResponseCode", "AuthCode", "TransType", "CentAmount",
					"CvmIndicator", "Pan", "SwipeIndicator", "AccountType",
					"LanguageCode", "ExpiryDate", "UniqueTransactionId",
					"CardType", "AID", "AppLabel", "AppPreferredName", "ARQC",
					"TVRARQC", "TCACC", "TVRTCACC", "TSI" };

			// map responseKeys with additional processing in the respective modifier
			responseModifiers = new LinkedHashMap<String, String>();
			// Same five modifiers as the I6 branch, with no ExpiryDateServiceCode entry.
			responseModifiers.put("ResponseCode", "getMLSPDHResponseCode");
			responseModifiers.put("ReferenceNumber", "concatReferenceNumber");
			responseModifiers.put("TransDate", "getTransDateAndTransTime");
			responseModifiers.put("TransTime", "getTransDateAndTransTime");
			responseModifiers.put("Amount", "getTransAmount");

		}

	}

	/**
	 * Generate the request string (request packet) expected by the 
	 * terminal.
	 *
	 */
	protected void generateRequest() {
		// The base request comes first, so the extra parameter lands after the inherited fields.
		super.generateRequest();
		// Unlike the purchase correction's single-string call, this uses the two-argument form,
		// passing an empty value and 6.
		addRequestParam("", 6);
	}

}
