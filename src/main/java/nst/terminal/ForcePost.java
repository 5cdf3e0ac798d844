/*
 * Builds a force-post request. The constructors copy the order, card and authorisation values into
 * fields inherited from Command. setResponseKeys picks the response field names for an I6 or I9
 * device. generateRequest lists the request parameters in a fixed order without calling the
 * inherited version. setResponseKeys has to run after deviceType is set, because a null or unknown
 * type leaves the response fields as they were.
 */
package nst.terminal;

import java.util.LinkedHashMap;

public class ForcePost extends Command{
	/**
	 * This is the first value added by generateRequest, which uses it in place of transCode.
	 */
	private String pospadTransCode = "03";
	
	/**
	 * Copies each argument into its inherited field. The level-2, echo and SAF values may be null,
	 * and generateRequest skips a null level-2 value.
	 */
	public ForcePost(String orderId, String amount, String cc_num, 
            String cc_expdate, String auth_code, String custId, 
            String ecom, String level2Invoice, String level2TaxAmount,
	        String echoData, String safMode) 
    {
	    this.txnNumber = this.txnNumber;
		this.orderId = orderId; 
		this.amount = amount;
		this.cc_num = cc_num;
		this.cc_expdate = cc_expdate;
	    this.auth_code = auth_code;
	    this.ecom = ecom;
		this.level2Invoice = level2Invoice;
		this.level2TaxAmount = level2TaxAmount;
		this.echoData = echoData;
		this.safMode = safMode;
		this.pospadTransCode = "03";
		// The inherited transCode gets "02", which differs from the "03" that the request starts
		// with.
		this.transCode = "02";
	}
	
	/**
	 * This short form passes null for the level-2 invoice, tax, echo data and SAF mode, so
	 * generateRequest adds neither level-2 value.
	 */
	public ForcePost(String orderId, String amount, String cc_num, 
            String cc_expdate, String auth_code, String custId, 
            String ecom) 
    {
	    this(orderId, amount, cc_num, cc_expdate, auth_code, custId, ecom, null, null, null, null);
	}


    /**
     * Sets responseKeyIndex, responseKeys and responseModifiers for the current deviceType. A null
     * type returns at once, and any type other than I6 or I9 matches neither branch, so in both
     * cases the three fields keep what they held before.
     */
    public void setResponseKeys() {
    	if(deviceType == null){return;}
    	if(deviceType.equals("I6")){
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
    		// These are 21 of the 28 slot names, in a different order. PospadResponseCode,
    		// TerminalId, CardName, SAFIndicator, LogonRequired, EMVCashBackAmount and EMVEchoData
    		// are left out.
    		this.responseKeys = new String[]{"TransDateTime", "ISOResponseCode", "ResponseCode", 
    		    "AuthCode", "TransType", "CentAmount", "AID", "AppLabel", "AppPreferredName", 
    		    "ARQC", "TVRARQC", "TCACC", "TVRTCACC", "TSI", "CvmIndicator",
    		    "Pan", "SwipeIndicator", "AccountType", "LanguageCode", "ExpiryDate", "UniqueTransactionId"};
    		// The map is insertion-ordered and maps a field name to a method name held as a
    		// string. TransDate and TransTime map to the same method name.
    		this.responseModifiers = new LinkedHashMap();
    		this.responseModifiers.put("ResponseCode", "getMLSPDHResponseCode");
    		this.responseModifiers.put("ReferenceNumber", "concatReferenceNumber");
    		this.responseModifiers.put("TransDate", "getTransDateAndTransTime");
    		this.responseModifiers.put("TransTime", "getTransDateAndTransTime");
    		this.responseModifiers.put("Amount", "getTransAmount");
    	}
    	else if(deviceType.equals("I9")){
    		// The I9 layout has 31 slots. It moves AID, AppLabel and AppPreferredName ahead of
    		// CardName, drops SAFIndicator and LogonRequired, and adds CardType,
    		// EncryptedCardInfo, TipAmount, CvdResult and AvsStatusCode.
    		this.responseKeyIndex = new String[31];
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
    		this.responseKeyIndex[28] = "TipAmount";
    		this.responseKeyIndex[29] = "CvdResult";
    		this.responseKeyIndex[30] = "AvsStatusCode";
    		// These are the 21 I6 names plus CardType, CvdResult and AvsStatusCode, 24 in all.
    		this.responseKeys = new String[]{"TransDateTime", "ISOResponseCode", "ResponseCode", 
        		    "AuthCode", "TransType", "CentAmount", "AID", "AppLabel", "AppPreferredName", 
        		    "ARQC", "TVRARQC", "TCACC", "TVRTCACC", "TSI", "CvmIndicator",
        		    "Pan", "SwipeIndicator", "AccountType", "LanguageCode", "ExpiryDate", 
        		    "UniqueTransactionId", "CardType", "CvdResult", "AvsStatusCode"};
    		this.responseModifiers = new LinkedHashMap();
    		this.responseModifiers.put("ResponseCode", "getMLSPDHResponseCode");
    		this.responseModifiers.put("ReferenceNumber", "concatReferenceNumber");
    		this.responseModifiers.put("TransDate", "getTransDateAndTransTime");
    		this.responseModifiers.put("TransTime", "getTransDateAndTransTime");
    		// Only the I9 map has ExpiryDateServiceCode. It is put before Amount, so Amount stays
    		// last when the map is iterated.
    		this.responseModifiers.put("ExpiryDateServiceCode", "getExpiryDateAndServiceCode");
    		this.responseModifiers.put("Amount", "getTransAmount");
    	}
    }

    /**
     * Because the inherited generateRequest is not called, only these values are added, in this
     * order: pospadTransCode, the amount in cents, track2 and auth_code.
     */
    protected void generateRequest(){
    	addRequestParam(pospadTransCode);
     	// Removing the dots gives cents only when amount has two decimals: "12.50" becomes "1250".
     	// A null amount (one the service did not validate) goes out empty, as in every command.
     	addRequestParam(dollarToCent(amount));
    	// track2 is inherited and no member of this class sets it, so it is added with whatever
    	// the field holds when generateRequest runs.
    	addRequestParam(track2);
    	addRequestParam(auth_code);
        // -- the following are optional -------------------
        if(level2Invoice != null) addRequestParam(level2Invoice, 10);
        // Each level-2 value is added only when non-null, the invoice with 10 and the tax with 11.
        // The tax passes through dollarToCent just as amount does.
        if(level2TaxAmount != null) addRequestParam(dollarToCent(level2TaxAmount), 11);
    }
}
