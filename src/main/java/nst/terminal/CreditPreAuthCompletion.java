/*
 * Builds the completion command that follows a pre-authorization, with transaction code "02". A
 * caller constructs it, may call setEmvCompletionData to supply Base64 EMV data with the card
 * number, expiry and approval code, and then runs generateRequest. generateRequest decodes that
 * data into 21 fields and appends them in a device-specific order for "I6" or "I9".
 * setResponseKeys fills the same three response tables as the pre-auth command. Both methods read
 * deviceType, which must be set beforehand. Without completion data, generateRequest adds no
 * parameters at all.
 */
package nst.terminal;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import nst.util.string.StringFormatter;

public class CreditPreAuthCompletion extends Command {
    /**
     * Masked card number built by setEmvCompletionData. It stays empty unless a number longer than
     * ten characters is given, and only the I9 request reads it.
     */
    private String pan = "";
    /**
     * Expiry stored by setEmvCompletionData and read only by the I9 request.
     */
    private String expDate = "";

    /**
     * level2Invoice and level2TaxAmount may be null. They are sent only on I9 devices, and only
     * when non-null. cust_id is not set by this constructor.
     */
    public CreditPreAuthCompletion(String orderId, String txnNumber, String amount, String cc_num,
                                   String cc_expdate, String cc_serviceCode, String ecom, String level2Invoice,
                                   String level2TaxAmount) {
        super();
        this.txnNumber = txnNumber;
        this.orderId = orderId;
        this.amount = amount;
        this.cc_num = cc_num;
        this.cc_expdate = cc_expdate;
        this.ecom = ecom;
        this.level2Invoice = level2Invoice;
        this.level2TaxAmount = level2TaxAmount;
        this.transCode = "02";
    }

    /**
     * Short form without level-2 data: both level-2 values become null.
     */
    public CreditPreAuthCompletion(String orderId, String txnNumber, String amount, String cc_num,
                                   String cc_expdate, String cc_serviceCode, String ecom) {
        this(orderId, txnNumber, amount, cc_num, cc_expdate, cc_serviceCode, ecom, null, null);
    }

    @Override
    public void setResponseKeys() {
        // With no device type, nothing is set and super.setResponseKeys is not called, so the
        // three tables keep whatever values they already had.
        if (deviceType == null) {
            return;
        }
        if (deviceType.equals("I6")) {
            // 28 slots for I6. This layout has ExpiryDate alone at slot 5 and has no
            // EncryptedTrack2 or CardType, unlike the pre-auth I6 layout.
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
            // Starts with TransDateTime, not Pan. PospadResponseCode, TerminalId, CardName,
            // SAFIndicator, LogonRequired, EMVCashBackAmount and EMVEchoData are indexed but not
            // kept, leaving 21 of the 28.
            this.responseKeys = new String[]{"TransDateTime",
                    "ISOResponseCode", "ResponseCode", "AuthCode",
                    "TransType", "CentAmount", "AID",
                    "AppLabel", "AppPreferredName", "ARQC",
                    "TVRARQC", "TCACC", "TVRTCACC",
                    "TSI", "CvmIndicator", "Pan",
                    "SwipeIndicator", "AccountType", "LanguageCode",
                    "ExpiryDate", "UniqueTransactionId"};
            // This I6 map has no entry for ExpiryDate, ServiceCode or ExpiryDateServiceCode.
            this.responseModifiers = new LinkedHashMap<>();
            this.responseModifiers.put("ResponseCode", "getMLSPDHResponseCode");
            this.responseModifiers.put("ReferenceNumber", "concatReferenceNumber");
            this.responseModifiers.put("TransDate", "getTransDateAndTransTime");
            this.responseModifiers.put("TransTime", "getTransDateAndTransTime");
            this.responseModifiers.put("Amount", "getTransAmount");
        } else if (deviceType.equals("I9")) { // I9
            // 31 slots for I9. EncryptedCardInfo and EMVEchoData take slots 26 and 27, where the
            // pre-auth I9 layout has EncryptedTrack2 and EchoData.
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
            this.responseKeys = new String[]{"TransDateTime",
                    "ISOResponseCode", "ResponseCode", "AuthCode",
                    "TransType", "CentAmount", "AID", "AppLabel",
                    "AppPreferredName", "ARQC", "TVRARQC",
                    "TCACC", "TVRTCACC", "TSI",
                    "CvmIndicator", "Pan", "SwipeIndicator",
                    "AccountType", "LanguageCode", "ExpiryDate",
                    "UniqueTransactionId", "CardType", "CvdResult", "AvsStatusCode"};
            this.responseModifiers = new LinkedHashMap<>();
            this.responseModifiers.put("ResponseCode",
                    "getMLSPDHResponseCode");
            this.responseModifiers.put("ReferenceNumber",
                    "concatReferenceNumber");
            this.responseModifiers
                    .put("TransDate", "getTransDateAndTransTime");
            this.responseModifiers
                    .put("TransTime", "getTransDateAndTransTime");
            // Unlike the pre-auth maps, the expiry method is keyed here by the combined name
            // ExpiryDateServiceCode.
            this.responseModifiers.put("ExpiryDateServiceCode",
                    "getExpiryDateAndServiceCode");
            this.responseModifiers.put("Amount", "getTransAmount");
        }
    }

    /**
     * Stores the raw Base64 data for generateRequest and masks the card number. The first six and
     * last four characters are kept, and each character between them becomes "*". A 16-character
     * number gets 16 - 10 = 6 stars; an 11-character one gets one star. A null number, or one of
     * ten or fewer characters, leaves pan unchanged. auth_code must not be null, because it is
     * trimmed; expDate is stored as given.
     */
    public void setEmvCompletionData(String emvCompletionData, String cardNumber, String expDate, String auth_code) {
        this.emvCompletionData = emvCompletionData;
        this.expDate = expDate;
        this.auth_code = auth_code.trim();
        if (cardNumber != null && cardNumber.length() > 10) {
            this.pan = cardNumber.substring(0, 6) + StringFormatter.repeatStr("*", cardNumber.length() - 10) + cardNumber.substring(cardNumber.length() - 4);
        }
    }

    /**
     * Unlike the pre-auth command, this override does not call super.generateRequest, so every
     * parameter comes from the decoded EMV data. If emvCompletionData is null, or the device type
     * is neither I6 nor I9, none are added. When data is present, deviceType must be non-null.
     */
    @Override
    protected void generateRequest() {
        String emvCompletionParams;

        if (this.emvCompletionData != null) {
            // fields are separated by the FS control character (0x1C)
            String fieldSeparator = new String(new char[]{28});
            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input.
            // ISO-8859-1 maps each byte to the char with the same value, so byte values survive
            // into the string and the separator split works on them.
            emvCompletionParams = new String(Base64.decode(this.emvCompletionData, Base64.DEFAULT), Charset.forName("ISO-8859-1"));
            String[] dataList = emvCompletionParams.split(fieldSeparator, -1);
            // Any other count returns with no parameters added. The limit -1 keeps trailing empty
            // fields, so data whose last fields are empty still counts 21.
            if (dataList.length != 21) {
                return;
            }
            // These names follow the fixed order of the 21 decoded fields, index 0 to 20. Both
            // device branches below reorder them, so any change here must be matched in each
            // branch.
            String RandomNumber = dataList[0];
            String APNLable = dataList[1];
            String AID = dataList[2];
            String TerminalID = dataList[3];
            String FallBackYN = dataList[4];
            String TransactionResult = dataList[5];
            String TSI = dataList[6];
            String CipharedCardInformation = dataList[7];
            String ReqID = dataList[8];
            String PSN = dataList[9];
            String TVR = dataList[10];
            String TC_ACC = dataList[11];
            String CID = dataList[12];
            String IAD = dataList[13];
            String ATC = dataList[14];
            String ClearTextData = dataList[15];
            String EncryptedData = dataList[16];
            String ActionCode = dataList[17];
            String ChipType = dataList[18];
            String CBA = dataList[19];
            String echoData = dataList[20];


            // I6 always sends seven leading values. Five empty values and 17 EMV fields follow
            // only when the ciphered card information is non-empty, giving 29 values in that case
            // and 7 otherwise.
            if (this.deviceType.equals("I6")) {
                this.addRequestParam(transCode);
                // Dots are stripped from the text, so an amount of "12.50" becomes "1250";
                // EncryptedData gets the same treatment on the next line.
                this.addRequestParam(amount.replaceAll("\\.", ""));
                this.addRequestParam(EncryptedData.replaceAll("\\.", ""));
                this.addRequestParam(ClearTextData);
                this.addRequestParam(auth_code);
                this.addRequestParam(ActionCode);
                this.addRequestParam(ChipType);
                if (CipharedCardInformation != null && CipharedCardInformation.length() > 0) {
                    this.addRequestParam("");
                    this.addRequestParam("");
                    this.addRequestParam("");
                    this.addRequestParam("");
                    this.addRequestParam("");
                    this.addRequestParam(RandomNumber);
                    this.addRequestParam(APNLable);
                    this.addRequestParam(AID);
                    this.addRequestParam(TerminalID);
                    this.addRequestParam(FallBackYN);
                    this.addRequestParam(TransactionResult);
                    this.addRequestParam(TSI);
                    this.addRequestParam(CipharedCardInformation);
                    this.addRequestParam(ReqID);
                    this.addRequestParam(PSN);
                    // Here echoData comes right after PSN and CBA comes last, not in the decoded
                    // order.
                    this.addRequestParam(echoData);
                    this.addRequestParam(TVR);
                    this.addRequestParam(TC_ACC);
                    this.addRequestParam(CID);
                    this.addRequestParam(IAD);
                    this.addRequestParam(ATC);
                    this.addRequestParam(CBA);
                }
            } else if (this.deviceType.equals("I9")) {
                // Track-like string: "M" when ChipType is "M", otherwise ";", then the masked pan,
                // "=", the stored expiry and "?". With pan "411111******1111" it begins
                // ";411111******1111=". If setEmvCompletionData was never called, pan and expDate
                // are both empty and the result is ";=?".
                String EMVData = (!ChipType.equals("M")
                        ? ";"
                        : "M")
                        + this.pan
                        + "="
                        + this.expDate
                        + "?";
                this.addRequestParam(transCode);
                this.addRequestParam(amount.replaceAll("\\.", ""));
                // The track-like string and the clear-text field are joined by the character with
                // code 29 (ASCII GS), not the FS used to split the input.
                this.addRequestParam(EMVData + new String(new char[]{(char) 29}) + ClearTextData);
                this.addRequestParam(auth_code);
                // For chip type "C", the full set follows: three empty values, 20 EMV fields
                // ending with EncryptedData, ActionCode and ChipType, and two trailing empty
                // values, 29 calls counting the four above. Any other chip type adds only
                // ChipType, with index 26.
                if (ChipType != null && ChipType.equals("C")) {
                    this.addRequestParam("");
                    this.addRequestParam("");
                    this.addRequestParam("");
                    this.addRequestParam(RandomNumber);
                    this.addRequestParam(APNLable);
                    this.addRequestParam(AID);
                    this.addRequestParam(TerminalID);
                    this.addRequestParam(FallBackYN);
                    this.addRequestParam(TransactionResult);
                    this.addRequestParam(TSI);
                    this.addRequestParam(CipharedCardInformation);
                    this.addRequestParam(ReqID);
                    this.addRequestParam(PSN);
                    this.addRequestParam(echoData);
                    this.addRequestParam(TVR);
                    this.addRequestParam(TC_ACC);
                    this.addRequestParam(CID);
                    this.addRequestParam(IAD);
                    this.addRequestParam(CBA);
                    this.addRequestParam(ATC);
                    this.addRequestParam(EncryptedData);
                    this.addRequestParam(ActionCode);
                    this.addRequestParam(ChipType);
                    this.addRequestParam("");
                    this.addRequestParam("");
                } else {
                    this.addRequestParam(ChipType, 26);
                }
                // Level-2 values are sent only in this I9 branch, with indexes 31 and 32. The tax
                // amount has its dots stripped like the main amount, instead of going through
                // dollarToCent.
                if (this.level2Invoice != null) {
                    this.addRequestParam(this.level2Invoice, 31);
                }
                if (this.level2TaxAmount != null) {
                    this.addRequestParam(this.level2TaxAmount.replaceAll("\\.", ""), 32);
                }
            }
        }

    }

}
