/*
 * Builds a credit pre-authorization command on top of Command. The constructors store the order,
 * card and optional AVS and level-2 values, and fix the transaction code at "01". setResponseKeys
 * then uses deviceType "I6" or "I9" to choose three things: the ordered list of response field
 * names, the subset of those names that is kept, and a map from field names to modifier method
 * names. generateRequest builds the base request and then adds the optional values. deviceType
 * must be set before setResponseKeys runs; any other device type keeps whatever
 * super.setResponseKeys set.
 */
package nst.terminal;

import java.util.LinkedHashMap;

public class CreditPreAuth extends Command {

    /**
     * Short form: all four optional AVS and level-2 values become null, so generateRequest adds
     * none of them.
     */
    public CreditPreAuth(String orderId, String amount, String cc_num, String cc_expdate, String cust_id,
                         String ecom) {

        this(orderId, amount, cc_num, cc_expdate, cust_id, ecom, null, null, null, null);
    }

    /**
     * Each of the four trailing arguments may be null, and only non-null ones are sent. cust_id is
     * stored here.
     */
    public CreditPreAuth(String orderId, String amount, String cc_num, String cc_expdate, String cust_id,
                         String ecom, String avsAddress, String avsZipcode, String level2Invoice, String level2TaxAmount) {
        super();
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
        // Set after all the fields. The three command classes shown use "01", "02" and "03" here.
        this.transCode = "01";
    }

    @Override
    public void setResponseKeys() {
        // Runs first so the base values stay in place for device types other than "I6" or "I9";
        // both branches below replace all three tables. deviceType must be non-null at this point,
        // because equals is called on it.
        super.setResponseKeys();
        if (deviceType.equals("I6")) {
            // Slot i names the i-th response field for this device. The length 29 must equal the
            // number of slots filled; adding a name without raising the length throws
            // ArrayIndexOutOfBoundsException.
            this.responseKeyIndex = new String[29];
            this.responseKeyIndex[0] = "PospadResponseCode";
            this.responseKeyIndex[1] = "TransType";
            this.responseKeyIndex[2] = "TransDateTime";
            this.responseKeyIndex[3] = "CentAmount";
            this.responseKeyIndex[4] = "Pan";
            this.responseKeyIndex[5] = "ExpiryDateServiceCode";
            this.responseKeyIndex[6] = "EncryptedTrack2";
            this.responseKeyIndex[7] = "ISOResponseCode";
            this.responseKeyIndex[8] = "ResponseCode";
            this.responseKeyIndex[9] = "AuthCode";
            this.responseKeyIndex[10] = "UniqueTransactionId";
            this.responseKeyIndex[11] = "LanguageCode";
            this.responseKeyIndex[12] = "TerminalId";
            this.responseKeyIndex[13] = "SwipeIndicator";
            this.responseKeyIndex[14] = "AccountType";
            this.responseKeyIndex[15] = "CardName";
            this.responseKeyIndex[16] = "CardType";
            this.responseKeyIndex[17] = "CvmIndicator";
            this.responseKeyIndex[18] = "SAFIndicator";
            this.responseKeyIndex[19] = "LogonRequired";
            this.responseKeyIndex[20] = "AID";
            this.responseKeyIndex[21] = "AppLabel";
            this.responseKeyIndex[22] = "AppPreferredName";
            this.responseKeyIndex[23] = "ARQC";
            this.responseKeyIndex[24] = "TVRARQC";
            this.responseKeyIndex[25] = "TCACC";
            this.responseKeyIndex[26] = "TVRTCACC";
            this.responseKeyIndex[27] = "TSI";
            this.responseKeyIndex[28] = "EMVEchoData";
            // A subset of the indexed names, in its own order. PospadResponseCode,
            // EncryptedTrack2, TerminalId, CardName, SAFIndicator, LogonRequired and EMVEchoData
            // are indexed but not listed here, so 22 of the 29 remain.
            this.responseKeys = new String[]{"Pan", "TransDateTime",
                    "ISOResponseCode", "ResponseCode", "AuthCode",
                    "TransType", "CentAmount", "ExpiryDateServiceCode",
                    "AccountType", "LanguageCode", "CvmIndicator",
                    "SwipeIndicator", "CardType", "UniqueTransactionId",
                    "AID", "AppLabel", "AppPreferredName", "ARQC",
                    "TVRARQC", "TCACC", "TVRTCACC", "TSI"};
            // Maps a field name to a method name held as a string. LinkedHashMap keeps insertion
            // order. TransDate and TransTime share one method name, and so do ExpiryDate and
            // ServiceCode.
            this.responseModifiers = new LinkedHashMap<>();
            this.responseModifiers.put("ResponseCode",
                    "getMLSPDHResponseCode");
            this.responseModifiers.put("ReferenceNumber",
                    "concatReferenceNumber");
            this.responseModifiers
                    .put("TransDate", "getTransDateAndTransTime");
            this.responseModifiers
                    .put("TransTime", "getTransDateAndTransTime");
            this.responseModifiers.put("ExpiryDate",
                    "getExpiryDateAndServiceCode");
            this.responseModifiers.put("ServiceCode",
                    "getExpiryDateAndServiceCode");
            this.responseModifiers.put("Amount", "getTransAmount");
        } else if (deviceType.equals("I9")) { // I9
            // Same scheme with 31 slots, but the I9 order differs from I6: EncryptedTrack2 moves
            // from slot 6 to slot 26 and CardName from 15 to 17. SAFIndicator, LogonRequired and
            // EMVEchoData are dropped; EMVCashBackAmount, EchoData, TipAmount, CvdResult and
            // AvsStatusCode are added.
            this.responseKeyIndex = new String[31];
            this.responseKeyIndex[0] = "PospadResponseCode";
            this.responseKeyIndex[1] = "TransType";
            this.responseKeyIndex[2] = "TransDateTime";
            this.responseKeyIndex[3] = "CentAmount";
            this.responseKeyIndex[4] = "Pan";
            this.responseKeyIndex[5] = "ExpiryDateServiceCode";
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
            this.responseKeyIndex[26] = "EncryptedTrack2";
            this.responseKeyIndex[27] = "EchoData";
            this.responseKeyIndex[28] = "TipAmount";
            this.responseKeyIndex[29] = "CvdResult";
            this.responseKeyIndex[30] = "AvsStatusCode";
            // Adds CvdResult and AvsStatusCode to what the I6 subset keeps.
            this.responseKeys = new String[]{"Pan", "TransDateTime",
                    "ISOResponseCode", "ResponseCode", "AuthCode",
                    "TransType", "CentAmount", "ExpiryDateServiceCode",
                    "AccountType", "LanguageCode", "CvmIndicator",
                    "SwipeIndicator", "CardPlan", "UniqueTransactionId",
                    "CardType", "CvdResult", "AvsStatusCode", "AID", "AppLabel", "AppPreferredName",
                    "ARQC", "TVRARQC", "TCACC", "TVRTCACC", "TSI"};
            this.responseModifiers = new LinkedHashMap<>();
            this.responseModifiers.put("ResponseCode",
                    "getMLSPDHResponseCode");
            this.responseModifiers.put("ReferenceNumber",
                    "concatReferenceNumber");
            this.responseModifiers
                    .put("TransDate", "getTransDateAndTransTime");
            this.responseModifiers
                    .put("TransTime", "getTransDateAndTransTime");
            this.responseModifiers.put("ExpiryDate",
                    "getExpiryDateAndServiceCode");
            this.responseModifiers.put("ServiceCode",
                    "getExpiryDateAndServiceCode");
            this.responseModifiers.put("Amount", "getTransAmount");
        }
    }

    @Override
    public void generateRequest() {
        // The base request is built first. The optional values are then added with explicit
        // indexes 9 to 12, each only when non-null, so a null argument adds nothing for its index.
        super.generateRequest();

        if (avsAddress != null) {
            this.addRequestParam(avsAddress, 9);
        }
        if (avsZipcode != null) {
            this.addRequestParam(avsZipcode, 10);
        }
        if (level2Invoice != null) {
            this.addRequestParam(level2Invoice, 11);
        }
        if (level2TaxAmount != null) {
            // The tax amount passes through dollarToCent before it is added, while the invoice is
            // sent as given.
            this.addRequestParam(dollarToCent(level2TaxAmount), 12);
        }
    }
}
