/*
 * Builds a purchase with trans code "00". The constructors store the order, card, AVS and level-2
 * fields, and setResponseKeys picks the I6 or I9 response names. generateRequest adds the
 * inherited values, then each optional one that is non-null. The six-argument constructor passes
 * null for all four optional values, so its request carries none of them. A null or unknown
 * deviceType leaves the response fields untouched.
 */
package nst.terminal;

import java.util.LinkedHashMap;

public class Purchase extends Command{
	
	public Purchase(String orderId, String amount, String cc_num, 
            String cc_expdate, String cust_id, String ecom) 
    {
	    this(orderId, amount, cc_num, cc_expdate, cust_id, ecom, null, null, null, null);
	}
	
	/**
	 * Stores each argument unchanged. Any of avsAddress, avsZipcode, level2Invoice and
	 * level2TaxAmount may be null, which leaves that value out of the request.
	 */
	public Purchase(String orderId, String amount, String cc_num, String cc_expdate, 
            String cust_id, String ecom, String avsAddress, String avsZipcode, 
            String level2Invoice, String level2TaxAmount) 
    {
		this.orderId = orderId;
		this.amount = amount;
		this.cc_num = cc_num;
		this.cc_expdate = cc_expdate;
		this.cust_id = cust_id;
		this.ecom = ecom;
		this.avsAddress = avsAddress;
		this.avsZipcode = avsZipcode;
		this.level2Invoice = level2Invoice;
		this.level2TaxAmount = level2TaxAmount;
		this.transCode = "00";
	}
	
	/**
	 * The I6 and I9 response layouts here are the same as in ForcePost, field for field.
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
    		this.responseKeys = new String[]{"TransDateTime", "ISOResponseCode", "ResponseCode", 
    		    "AuthCode", "TransType", "CentAmount", "AID", "AppLabel", "AppPreferredName", 
    		    "ARQC", "TVRARQC", "TCACC", "TVRTCACC", "TSI", "CvmIndicator",
    		    "Pan", "SwipeIndicator", "AccountType", "LanguageCode", "ExpiryDate", "UniqueTransactionId"};
    		this.responseModifiers = new LinkedHashMap();
    		this.responseModifiers.put("ResponseCode", "getMLSPDHResponseCode");
    		this.responseModifiers.put("ReferenceNumber", "concatReferenceNumber");
    		this.responseModifiers.put("TransDate", "getTransDateAndTransTime");
    		this.responseModifiers.put("TransTime", "getTransDateAndTransTime");
    		this.responseModifiers.put("Amount", "getTransAmount");
    	}
    	else if(deviceType.equals("I9")){
    		// I9 has 31 slots, three more than the I9 layout in IndependentRefund: TipAmount,
    		// CvdResult and AvsStatusCode.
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
    		// Of those three, only TipAmount is missing from these 24 keys.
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
    		// ExpiryDateServiceCode is mapped only for I9.
    		this.responseModifiers.put("ExpiryDateServiceCode", "getExpiryDateAndServiceCode");
    		this.responseModifiers.put("Amount", "getTransAmount");
    	}
	}
    
    /**
     * Calls the inherited generateRequest first. Then each non-null optional value is added with
     * its own number from 13 to 16, each one preceded by "0" with 12.
     */
    public void generateRequest(){
    	super.generateRequest();

        // -- the following are optional -------------------
    	if(avsAddress != null){
    		addRequestParam("0", 12);
    		addRequestParam(avsAddress, 13);
    	}
    	// Each optional value present adds "0" with 12 again, so with both an address and a zip
    	// code it is added twice. What a repeat does is decided by addRequestParam.
    	if(avsZipcode != null){
    		addRequestParam("0", 12);
    		addRequestParam(avsZipcode, 14);
    	}
    	if(level2Invoice != null){
    		addRequestParam("0", 12);
    		addRequestParam(level2Invoice, 15);
    	}
    	if(level2TaxAmount != null){
    	    addRequestParam("0", 12);
    		// The tax passes through dollarToCent like the main amount, while the invoice above is
    		// added as given.
    		addRequestParam(dollarToCent(level2TaxAmount), 16);
    	}
    }
}
