/*
 * Builds an independent refund with trans code "04". The constructor stores the order and card
 * fields, setResponseKeys picks the I6 or I9 response names, and generateRequest adds one empty
 * value after the inherited ones. Its I9 layout stops at 28 slots, with no TipAmount, CvdResult or
 * AvsStatusCode, and its I9 modifier map has no ExpiryDateServiceCode entry. A null deviceType, or
 * any value other than I6 or I9, sets nothing.
 */
package nst.terminal;

import java.util.LinkedHashMap;

public class IndependentRefund extends Command{
	/**
	 * Stores the order id, amount, card number, expiry and ecom. The AVS, level-2 and auth-code
	 * fields are not touched here.
	 */
	public IndependentRefund(String orderId, String amount, String cc_num,
            String cc_expdate, String custId, String ecom) 
    {
	    this.txnNumber = txnNumber;
		this.orderId = orderId; 
		this.amount = amount;
		this.cc_num = cc_num;
		this.cc_expdate = cc_expdate;
	    this.ecom = ecom;
   	    this.transCode = "04";
	}

    /**
     * Returns early on a null deviceType, and changes nothing for types other than I6 or I9.
     */
    public void setResponseKeys() {
    	if(deviceType == null){return;}
   	  	if(deviceType.equals("I6")){
    		// These slot names match the I6 lists in ForcePost and Purchase exactly.
    		this.responseKeyIndex = new String[28];
    		this.responseKeyIndex[0] = "PospadResponseCode";
    		this.responseKeyIndex[1] = "TransType";
    		this.responseKeyIndex[2] = "TransDateTime";
    		this.responseKeyIndex[3] = "CentAmount";
    		this.responseKeyIndex[4] = "Pan";
    		this.responseKeyIndex[5] = "ExpiryDate";
    		this.responseKeyIndex[6] = "ISOResponseCode";
    		this.responseKeyIndex[7] = "ResponseCode";
    		this.responseKeyIndex[8] = "AuthCode";
    		this.responseKeyIndex[9] = "UniqueTransactionId";
    		this.responseKeyIndex[10] = "LanguageCode";
    		this.responseKeyIndex[11] = "TerminalId";
    		this.responseKeyIndex[12] = "SwipeIndicator";
    		this.responseKeyIndex[13] = "AccountType";
    		this.responseKeyIndex[14] = "CardName";
    		this.responseKeyIndex[15] = "CvmIndicator";
    		this.responseKeyIndex[16] = "SAFIndicator";
    		this.responseKeyIndex[17] = "LogonRequired";
    		this.responseKeyIndex[18] = "AID";
    		this.responseKeyIndex[19] = "AppLabel";
    		this.responseKeyIndex[20] = "AppPreferredName";
    		this.responseKeyIndex[21] = "ARQC";
    		this.responseKeyIndex[22] = "TVRARQC";
    		this.responseKeyIndex[23] = "TCACC";
    		this.responseKeyIndex[24] = "TVRTCACC";
    		this.responseKeyIndex[25] = "TSI";
    		this.responseKeyIndex[26] = "EMVCashBackAmount";
    		this.responseKeyIndex[27] = "EMVEchoData";
      
    		// These are the same 21 names as the purchase I6 keys, in another order: CvmIndicator
    		// follows CentAmount and the EMV names come last.
    		this.responseKeys = new String[]{"TransDateTime", "ISOResponseCode", "ResponseCode", 
    			        "AuthCode", "TransType", "CentAmount", "CvmIndicator", "Pan", "SwipeIndicator", 
    			        "AccountType", "LanguageCode", "ExpiryDate", "UniqueTransactionId", "AID", 
    			        "AppLabel", "AppPreferredName", "ARQC", "TVRARQC", "TCACC", "TVRTCACC", "TSI"};
    		this.responseModifiers = new LinkedHashMap();
    		this.responseModifiers.put("ResponseCode", "getMLSPDHResponseCode");
    		this.responseModifiers.put("ReferenceNumber", "concatReferenceNumber");
    		this.responseModifiers.put("TransDate", "getTransDateAndTransTime");
    		this.responseModifiers.put("TransTime", "getTransDateAndTransTime");
    		this.responseModifiers.put("Amount", "getTransAmount");
    	}
    	else if(deviceType.equals("I9")){
    		// These 28 slots match the first 28 of the I9 layout in Purchase, ending at
    		// EMVEchoData.
    		this.responseKeyIndex = new String[28];
    		this.responseKeyIndex[0] = "PospadResponseCode";
    		this.responseKeyIndex[1] = "TransType";
    		this.responseKeyIndex[2] = "TransDateTime";
    		this.responseKeyIndex[3] = "CentAmount";
    		this.responseKeyIndex[4] = "Pan";
    		this.responseKeyIndex[5] = "ExpiryDate";
    		this.responseKeyIndex[6] = "ISOResponseCode";
    		this.responseKeyIndex[7] = "ResponseCode";
    		this.responseKeyIndex[8] = "AuthCode";
    		this.responseKeyIndex[9] = "UniqueTransactionId";
    		this.responseKeyIndex[10] = "LanguageCode";
    		this.responseKeyIndex[11] = "TerminalId";
    		this.responseKeyIndex[12] = "SwipeIndicator";
    		this.responseKeyIndex[13] = "AccountType";
    		this.responseKeyIndex[14] = "AID";
    		this.responseKeyIndex[15] = "AppLabel";
    		this.responseKeyIndex[16] = "AppPreferredName";
    		this.responseKeyIndex[17] = "CardName";
    		this.responseKeyIndex[18] = "ARQC";
    		this.responseKeyIndex[19] = "TVRARQC";
    		this.responseKeyIndex[20] = "TCACC";
    		this.responseKeyIndex[21] = "TVRTCACC";
    		this.responseKeyIndex[22] = "CvmIndicator";
    		this.responseKeyIndex[23] = "TSI";
    		this.responseKeyIndex[24] = "EMVCashBackAmount";
    		this.responseKeyIndex[25] = "CardType";
    		this.responseKeyIndex[26] = "EncryptedCardInfo";
    		this.responseKeyIndex[27] = "EMVEchoData";
      
    		// CardType is the only I9 key added beyond the I6 set, which gives 22 names.
    		this.responseKeys = new String[]{"TransDateTime", "ISOResponseCode", "ResponseCode", 
    			        "AuthCode", "TransType", "CentAmount", "CvmIndicator", "Pan", "SwipeIndicator", 
    			        "AccountType", "LanguageCode", "ExpiryDate", "UniqueTransactionId", "CardType",
    			        "AID", "AppLabel", "AppPreferredName", "ARQC", "TVRARQC", "TCACC", "TVRTCACC", "TSI"};
    		// The entries are the same five as in the I6 map, in the same order.
    		this.responseModifiers = new LinkedHashMap();
    		this.responseModifiers.put("ResponseCode", "getMLSPDHResponseCode");
    		this.responseModifiers.put("ReferenceNumber", "concatReferenceNumber");
    		this.responseModifiers.put("TransDate", "getTransDateAndTransTime");
    		this.responseModifiers.put("TransTime", "getTransDateAndTransTime");
    		this.responseModifiers.put("Amount", "getTransAmount");
    	}
    }

    /**
     * Calls the inherited generateRequest first, then adds an empty string with the number 6.
     */
    protected void generateRequest(){
    	super.generateRequest();
    	addRequestParam("", 6);
    }
}
