/*
 * Base class for terminal transaction commands. Subclasses set the transaction fields and override
 * generateRequest() and setResponseKeys(). getPospadRequest() joins the generated fields with
 * character 28, and execute() sets the response layout before passing the command to
 * Terminal.doTransaction. updateReceiptMap() splits the raw response stored under SpedResponse on
 * the same separator, maps positions to names through responseKeys and responseKeyIndex, then runs
 * the named helper methods that reshape amounts, dates, reference numbers and card fields.
 * receiptMap is the shared state: it is null until updateReceiptMap creates it, and the query
 * helpers return false while it is null.
 */
package nst.terminal;

import JavaAPI.Receipt;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import base24Msg.Base24SpdhMsg;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Command {

    /* data reference */
    protected Terminal terminal;
    /**
     * Response map, created on the first updateReceiptMap call as a copy of the configuration map;
     * it keeps insertion order, and each helper method below reads and rewrites keys in it.
     */
    protected LinkedHashMap receiptMap;
    /**
     * Receipt handed to updateReceiptMap; its transaction number, ticket, totals, timeout flag and
     * card type are copied into receiptMap there.
     */
    protected Receipt gatewayReceipt;

    /* a list object for concatenated data generated from generateRequest() */
    protected ArrayList requestArray = new ArrayList();

    /* transaction fields */
    protected String orderId;
    protected String cc_num;
    protected String cc_expdate;
    protected String cust_id;
    protected String ecom;
    protected String txnNumber;
    protected String auth_code;
    protected String transCode;
    protected String amount;
    protected String cc_serviceCode;
    protected String track2;
    /**
     * Starts as an empty string rather than null, so getEmvCompletionData() returns "" until a
     * subclass sets it; safMode and echoData below start the same way.
     */
    protected String emvCompletionData = "";
    protected String cashBackAmount;
    protected String debitSurchargeAmount;
    protected String creditSurchargeAmount;
    protected String safMode = "";
    protected String echoData = "";
    protected String safAction = "85";

    /* additional request parameters */
    protected String refUrl;
    protected String tipAmount;
    protected String taxAmount;
    protected String taxDescription;
    protected String clerkId; // operator id of the clerk
    protected String clerkName; // operator name of the clerk
    protected String locationLatitude; // latitude of the transaction
    protected String locationLongitude; // longitude of the transaction
    protected String avsAddress;
    protected String avsZipcode;
    protected String level2Invoice;
    protected String level2TaxAmount;

    /* response field mapping */
    protected String[] responseKeys;
    /**
     * Ordered field names matching the positions of the split response: the name at position i
     * labels response element i.
     */
    protected String[] responseKeyIndex;
    /**
     * Maps a receipt key to the name of a no-argument method that modifyResponseFields runs when
     * that key is still absent from receiptMap.
     */
    protected LinkedHashMap responseModifiers;

    /* device type; make current device type distinguishable within the command */
    protected String deviceType;

    /**
     * This function is the core of the command. It execute the command.
     * @throws Exception
     */
    public void execute() throws Exception {
        // Response keys must be in place before the terminal runs the command, because
        // updateReceiptMap returns confMap untouched without them; terminal must already be set
        // through setTerminal.
        setResponseKeys();
        terminal.doTransaction(this);
    }

    /**
     * This function is used to generate the request in SPED format.
     * By default, a generateRequest() function will transport current
     * transaction code, amount and track2 data.
     * Specific transactions should extend this function to generate
     * specific request
     */
    protected void generateRequest() {
        // Order matters: each call appends one field, so the request carries the transaction code,
        // the amount in cents and track 2 in that sequence, with null fields sent as empty
        // strings.
        addRequestParam(transCode);
        addRequestParam(dollarToCent(amount));
        addRequestParam(track2);
    }

    /**
     * Only strips the decimal point, so the result is a cent count when the input has exactly two
     * decimals, as in "12.34" becoming "1234"; null passes through unchanged.
     */
    protected String dollarToCent(String dollarAmount) {
        if (dollarAmount == null) {
            return dollarAmount;
        } else {
            return dollarAmount.replaceAll("\\.", "");
        }
    }

    /**
     * This function is used to concatenate the transformed data
     * @return A transformed payload aligns with POSPAD sped protocol
     */
    public String getPospadRequest() {
        generateRequest();
        // Character 28 separates fields; updateReceiptMap splits responses on the same byte, 0x1c.
        return TextUtils.join(new String(new char[] {28}), requestArray);
    }

    /**
     * This function is used to add request fields in sequential for transaction
     * @param param
     */
    protected void addRequestParam(String param) {
        // Null is replaced by an empty string so field positions stay fixed in the joined request.
        if (param != null) {
            requestArray.add(param);
        } else {
            requestArray.add("");
        }
    }

    /**
     * This function is used to add request fields by index
     * @param param
     * @param index
     */
    protected void addRequestParam(String param, int index) {
        // Past the end, the list is padded with empty strings up to index and the value appended
        // there: with two entries and index 4, positions 2 and 3 become empty and the value lands
        // at 4. Within the list, the existing entry is replaced.
        if (index >= requestArray.size()) {
            for (int i = requestArray.size(); i < index; i++) {
                requestArray.add("");
            }
            addRequestParam(param);
        } else {
            requestArray.set(index, (param != null) ? param : "");
        }
    }

    /**
     * This function is used to set response fields. By default, a setResponseKeys()
     * function will respond nothing.
     */
    protected void setResponseKeys() {
        // Clearing both key arrays makes updateReceiptMap return the configuration map unchanged;
        // subclasses that expect response fields must override this.
        responseKeys = null;
        responseKeyIndex = null;
        responseModifiers = null;
    }

    /**
     * This function is used to modify the response keys
     */
    protected void modifyResponseFields() {
        if (responseModifiers == null) {
            return;
        }

        // Each modifier runs only when its key was not filled from the response, so a raw response
        // value wins over the derived one.
        Set <String> set = responseModifiers.keySet();
        for (String key : set) {
            if (!receiptMap.containsKey(key)) {
                try {
                    // The method is looked up on the direct superclass of the runtime class, so a
                    // named method is found only if that class declares it, as Command does for
                    // the helpers below when the command extends it directly; any lookup or
                    // invocation failure stores an empty string for the key.
                    Method method = getClass().getSuperclass().getDeclaredMethod(
                            (String)responseModifiers.get(key));
                    method.invoke(this);
                } catch (Exception e) {
                    receiptMap.put(key, "");
                }
            }
        }
    }

    /**
     * Parses the stored b24Response through Base24SpdhMsg and copies its response code field; a
     * missing or null response, or any parsing failure, leaves ResponseCode as an empty string.
     */
    void getMLSPDHResponseCode() {
        if (receiptMap.containsKey("b24Response")
                && receiptMap.get("b24Response") != null) {
            try {
                Base24SpdhMsg base24Spdh = new Base24SpdhMsg(
                        (String) receiptMap.get("b24Response"),
                        new String(new char[] {3}));
                receiptMap.put("ResponseCode", base24Spdh.getSpdhField("RESPONSE CODE"));
            } catch (Exception e) {
                receiptMap.put("ResponseCode", "");
            }
        } else {
            receiptMap.put("ResponseCode", "");
        }
    }

    /**
     * Turns the cent string in CentAmount into a dollar Amount and, when it differs from the
     * requested amount, records the difference as TipAmount. "1234" gives "12.34"; with a
     * requested amount of "12.00" and CentAmount "1500", the tip is 1500 - 1200 = 300 cents, shown
     * as "3.00".
     */
    void getTransAmount() {
        if (receiptMap.containsKey("CentAmount")) {
            String temp = (String) receiptMap.get("CentAmount");
            if (temp != null) {
                // Short values are left-padded to three digits so there is always a whole-dollar
                // digit: "5" becomes "005" and then "0.05".
                if (temp.length() <= 2) {
                    temp = ("000" + temp).substring(temp.length());
                }
                String realTotal = temp.substring(0, temp.length() - 2) +
                        "." + temp.substring(temp.length() - 2);
                receiptMap.put("Amount", realTotal);

                // The requested amount is converted to cents by dropping its decimal point, so it
                // must carry two decimals for the subtraction to line up.
                if (!realTotal.equals(amount)) {
                    String centFormat = Integer.toString((Integer.parseInt(temp) -
                            Integer.parseInt(amount.replaceAll("\\.", ""))));

                    // A positive difference below 100 cents is padded the same way, so 50 becomes
                    // "050" and then "0.50".
                    if (centFormat.length() <= 2 && !centFormat.startsWith("-")) {
                        centFormat = ("000" + centFormat).substring(centFormat.length());
                    }
                    receiptMap.put("TipAmount", (centFormat.substring(0, centFormat.length() - 2)) +
                            "." +
                            centFormat.substring(centFormat.length() - 2));
                }
                // CentAmount is removed only after a non-null value was converted; a null value
                // keeps the key and sets Amount to "0.00".
                receiptMap.remove("CentAmount");
            } else {
                receiptMap.put("Amount", "0.00");
            }
        }
    }

    /**
     * Same shape as the response code helper: the parsed field is stored under LanguageCode, and a
     * missing response or any failure stores an empty string.
     */
    void getMLSPDHLanguageCode() {
        if (receiptMap.containsKey("b24Response")
                && receiptMap.get("b24Response") != null) {
            try {
                Base24SpdhMsg base24Spdh = new Base24SpdhMsg(
                        (String) receiptMap.get("b24Response"),
                        new String(new char[] {}));
                receiptMap.put("LanguageCode", base24Spdh.getFid(""));
            } catch (Exception e) {
                receiptMap.put("LanguageCode", "");
            }
        } else {
            receiptMap.put("LanguageCode", "");
        }
    }

    /**
     * Stores the parsed field under AccountType, with an empty string when the response is missing
     * or parsing fails.
     */
    void getMLSPDHAccountType() {
        if (receiptMap.containsKey("b24Response")
                && receiptMap.get("b24Response") != null) {
            try {
                Base24SpdhMsg base24Spdh = new Base24SpdhMsg(
                        (String) receiptMap.get("b24Response"),
                        new String(new char[] {}));
                receiptMap.put("AccountType", base24Spdh.getFid(""));
            } catch (Exception e) {
                receiptMap.put("AccountType", "");
            }
        } else {
            receiptMap.put("AccountType", "");
        }
    }

    /**
     * Prefixes the unique transaction id with the terminal id to form ReferenceNumber; a null id,
     * or the string "null" that updateReceiptMap stores for unmatched keys, yields the terminal id
     * alone.
     */
    void concatReferenceNumber() {
        if (receiptMap.containsKey("UniqueTransactionId")) {
            if (receiptMap.get("UniqueTransactionId") == null
                    || ((String) receiptMap.get("UniqueTransactionId")).equalsIgnoreCase("null")) {
                receiptMap.put("ReferenceNumber", terminal.getTerminalId());
            } else {
                receiptMap.put(
                        "ReferenceNumber",
                        terminal.getTerminalId()
                                + receiptMap
                                .get("UniqueTransactionId"));
            }
            // The raw key is dropped so only the combined reference number stays in the receipt.
            receiptMap.remove("UniqueTransactionId");
        }
    }
    
    /**
     * Splits a twelve-digit stamp of two-digit year, month, day, hour, minute and second from
     * TransDateTime into TransDate as yyyy-MM-dd and TransTime as HH:mm:ss.
     */
    void getTransDateAndTransTime(){
        String dateFormat = "yyMMddHHmmss";
        String transDate = "";
        String transTime = "";
        if (receiptMap.containsKey("TransDateTime")){      
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            try {      
                Date date = sdf.parse((String) receiptMap.get("TransDateTime"));
                transDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
                sdf = new SimpleDateFormat("HH:mm:ss");
                transTime = sdf.format(date);
            } catch (Exception e) {      
                  
            }      
            // A parse failure leaves both values as empty strings, and the raw key is removed
            // either way.
            receiptMap.put("TransDate", transDate);
            receiptMap.put("TransTime", transTime);
            receiptMap.remove("TransDateTime");
        }
    }

    /**
     * The first four characters become ExpiryDate and the rest ServiceCode, so "1234567" gives
     * "1234" and "567"; a null value or one of four characters or fewer goes to ExpiryDate as is
     * and no ServiceCode is set.
     */
    void getExpiryDateAndServiceCode(){
        if (receiptMap.containsKey("ExpiryDateServiceCode")) {
            String temp = (String) receiptMap.get("ExpiryDateServiceCode");
            if (temp != null && temp.length() > 4) {
                receiptMap.put("ExpiryDate", temp.substring(0, 4));
                receiptMap.put("ServiceCode", temp.substring(4));
            } else {
                receiptMap.put("ExpiryDate", temp);
            }
            receiptMap.remove("ExpiryDateServiceCode");
        }
    }

    /**
     * This function is used to get its response map
     * @return receiptMap
     */
    public Map getReceiptMap() {
        return receiptMap;
    }

    /**
     * This function is used to update the receipt map with a plain-text Sped formatted string
     * @param confMap
     * @param gatewayReceipt
     * @return receiptMap
     */
    public Map updateReceiptMap(Map confMap, Receipt gatewayReceipt) {
        // Without both key arrays nothing is mapped and confMap itself is returned.
        if (responseKeys != null && responseKeyIndex != null) {
            // fill the map
            this.gatewayReceipt = gatewayReceipt;
            try {
                // The receipt map is built once, as a copy of confMap; later calls keep adding to
                // the existing map.
                if (receiptMap == null) {
                    if (confMap != null) {
                        receiptMap = new LinkedHashMap(confMap);
                    } else {
                        receiptMap = new LinkedHashMap();

                        Set<String> set = confMap.keySet();
                        for (String key : set) {
                            receiptMap.put(key, confMap.get(key));
                        }
                    }
                }
                // A missing SpedResponse throws here and falls through to the outer catch.
                String[] response = ((String) receiptMap.get("SpedResponse"))
                        .split(new String(new byte[] { 0x1c }));

                // indexOf on this list gives the response element for a key name: with
                // responseKeyIndex {"Code", "Amount"} and a response of "000", byte 0x1c, "1234",
                // key "Amount" resolves to position 1 and receives "1234".
                List <String> spedKeyList = new ArrayList <String>(Arrays.asList(this.responseKeyIndex));
                for (int i = 0; i < responseKeys.length; i++) {
                    try {
                        // Keys already present, whether from confMap or an earlier call, are not
                        // overwritten.
                        if (receiptMap.containsKey(responseKeys[i])) {
                            Log.d(getClass().getName(), "Already filled key: " + responseKeys[i] + " = " + receiptMap.get(responseKeys[i]));
                            continue;
                        }
                        else {
                            Log.d(getClass().getName(), "Current key: " + responseKeys[i] + " = " + response[spedKeyList.indexOf(responseKeys[i])]);
                            receiptMap.put(responseKeys[i], response[spedKeyList.indexOf(responseKeys[i])]);
                        }
                    } catch (Exception e) {
                        Log.d(getClass().getName(), "Cannot find key: " + responseKeys[i] + " default to string null.");
                        // A key absent from responseKeyIndex gives index -1, and a response
                        // shorter than the index also throws; both end here and store the string
                        // "null".
                        receiptMap.put(responseKeys[i], "null");
                    }
                }
                // Modifiers run after the positional fill so they can read and replace the raw
                // fields just stored.
                modifyResponseFields();

                // parse for the first 3 digits in response
                if (isReversalResponse()) {
                    // For reversal responses, two of the four leading codes are mapped to fixed
                    // response codes; the other two leave ResponseCode as filled above.
                    if (response[0].equals("607")) {
                        receiptMap.put("ResponseCode", "991");
                    } else if (response[0].equals("608")) {
                        receiptMap.put("ResponseCode", "990");
                    }
                }

                // A single field means the response carried only an error code, which is copied
                // into ErrorCode and an error message.
                if (response.length == 1) {
                    // error only sped response
                    receiptMap.put("ErrorCode", response[0]);
                    receiptMap.put("ErrorMessage", "Pospad Error Code: " + response[0]);
                } else if (response.length > 1) {
                    // A first field that is not a number throws NumberFormatException, which the
                    // outer catch routes to updateExceptionMap.
                    if (Integer.parseInt(response[0]) >= 100) {
                        updateExceptionMap(confMap, gatewayReceipt);
                    }

                    if (receiptMap.containsKey("HasException")
                            && receiptMap.get("HasException") != null) {
                        ((String) receiptMap.get("HasException")).equalsIgnoreCase("true");
                    }
                }

                // Pre-authorizations build EmvCompletionData: the previous 011 data followed by
                // eight EMV fields and six card and amount fields, all joined by character 28 and
                // Base64-encoded.
                if (this instanceof CreditPreAuth) {
                    // build tag 011 for each pre-auth transaction
                    // by appending emv completion data
                    List <String> emvCompletionData = new ArrayList <String>();
                    // Non-EMV transactions keep the same layout with eight empty EMV placeholders.
                    if (!isEmvTxn()) {
                        for (int i = 0; i < 8; i++) {
                            emvCompletionData.add("");
                        }
                    } else {
                        // With a device type, the eight EMV fields are taken by name; otherwise
                        // every response element from the AID position to the end is copied, so
                        // their count follows the response length.
                        if (!deviceType.equals("")) {
                            emvCompletionData.add(response[spedKeyList.indexOf("AID")]);
                            emvCompletionData.add(response[spedKeyList.indexOf("AppLabel")]);
                            emvCompletionData.add(response[spedKeyList.indexOf("AppPreferredName")]);
                            emvCompletionData.add(response[spedKeyList.indexOf("ARQC")]);
                            emvCompletionData.add(response[spedKeyList.indexOf("TVRARQC")]);
                            emvCompletionData.add(response[spedKeyList.indexOf("TCACC")]);
                            emvCompletionData.add(response[spedKeyList.indexOf("TVRTCACC")]);
                            emvCompletionData.add(response[spedKeyList.indexOf("TSI")]);
                        } else {
                            for (int i = spedKeyList.indexOf("AID"); i < response.length; i++) {
                                emvCompletionData.add(response[i]);
                            }
                        }
                    }
                    // These six fields follow the EMV part in fixed order; each lookup throws if
                    // the name is missing from responseKeyIndex, sending the whole call to the
                    // outer catch.
                    emvCompletionData.add(response[spedKeyList.indexOf("EncryptedTrack2")]);
                    emvCompletionData.add(response[spedKeyList.indexOf("CentAmount")]);
                    emvCompletionData.add(response[spedKeyList.indexOf("CardType")]);
                    emvCompletionData.add(response[spedKeyList.indexOf("SwipeIndicator")]);
                    emvCompletionData.add(response[spedKeyList.indexOf("CvmIndicator")]);
                    emvCompletionData.add(response[spedKeyList.indexOf("CardName")]);

                    String constructedEmvCompletionData = TextUtils.join(new String(new char[]{28}),
                            emvCompletionData);

                    // fill up the needed tags in 011
                    String prevEmvCompletionData = (String) receiptMap.get("EmvCompletionData011");
                    // A missing or too short previous value is replaced by seven empty fields,
                    // which join to six separators.
                    if (prevEmvCompletionData == null || prevEmvCompletionData.length() < 7) {
                        String dummyFields[] = new String[7];
                        Arrays.fill(dummyFields, "");
                        prevEmvCompletionData = TextUtils.join(new String(new char []{28}), dummyFields);
                    }

                    // ISO-8859-1 encodes each character as a single byte, so character 28 is kept
                    // as byte 0x1c before Base64 encoding.
                    receiptMap.put("EmvCompletionData", Base64
                            .encodeToString((prevEmvCompletionData + (char) 28 + constructedEmvCompletionData).getBytes("ISO8859-1"),
                                    Base64.DEFAULT));
                }
            } catch (Exception e) {
                // in the case of errors, update the exception map
                updateExceptionMap(confMap, gatewayReceipt);
            }

            // add other response fields
            if (gatewayReceipt != null) {
                // These fields are written after the try block, so they are set even when parsing
                // failed.
                receiptMap.put("ReceiptId", this.orderId);
                receiptMap.put("TransactionNo", gatewayReceipt.getTxnNumber());
                receiptMap.put("Ticket", gatewayReceipt.getTicket());
                receiptMap.put("BankTotals", gatewayReceipt.getBankTotals());
                receiptMap.put("TimedOut", gatewayReceipt.getTimedOut());

                // A card type from the response takes precedence over the gateway's.
                if (!receiptMap.containsKey("CardType")) {
                    receiptMap.put("CardType", gatewayReceipt.getCardType());
                }
            } else {
                // Without a gateway receipt these fields are still present but null; BankTotals
                // and CardType are not added.
                receiptMap.put("ReceiptId", this.orderId);
                receiptMap.put("TransactionNo", null);
                receiptMap.put("Ticket", null);
                receiptMap.put("TimedOut", null);
            }

            // Level 2 fields
            if (level2Invoice != null) {
                // Level 2 values are added only when set.
                receiptMap.put("Level2Invoice", level2Invoice);
            }
            if (level2TaxAmount != null) {
                receiptMap.put("Level2TaxAmount", level2TaxAmount);
            }
            return receiptMap;
        }
        return confMap;
    }

    private void updateExceptionMap(Map confMap, Receipt gatewayReceipt) {
    }

    public Terminal getTerminal() {
        return terminal;
    }

    /**
     * Also derives deviceType from the terminal id; a null id leaves deviceType unchanged.
     */
    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;

        // add current device type
        if (terminal.getTerminalId() == null) {
            return;
        }
        // deviceType is the upper-cased first two characters of the terminal id, so "ab1234" gives
        // "AB"; updateReceiptMap checks it when picking EMV fields.
        deviceType = terminal.getTerminalId().substring(0, 2).toUpperCase();
    }

    /**
     * Behaviour shared across all transactions
     */

    String getAmount() {
        // amount is returned in the dollar form it was set in; dollarToCent converts it only when
        // building the request.
        return this.amount;
    }

    String getOrderId() {
        return this.orderId;
    }

    String getCardNumber() {
        return cc_num;
    }

    String getCardExpDate() {
        return cc_expdate;
    }

    String getCustId() {
        return cust_id;
    }

    String getEcom() {
        return ecom;
    }

    String getTxnNumber() {
        return txnNumber;
    }

    String getAuthCode() {
        return auth_code;
    }

    String getTrackData() {
        return track2;
    }

    String getEmvCompletionData() {
        return emvCompletionData;
    }

    String getTransCode() {
        return transCode;
    }

    String getCardServiceCode() {
        return cc_serviceCode;
    }

    String getCashBackAmount() {
        return cashBackAmount;
    }

    String getDebitSurchargeAmount() {
        return debitSurchargeAmount;
    }

    String getCreditSurchargeAmount() {
        return creditSurchargeAmount;
    }

    String getSafMode() {
        return safMode;
    }

    String getEchoData() {
        return echoData;
    }

    String getSafAction() {
        return safAction;
    }

    public void setTrackData(String track2) { this.track2 = track2; }

    /**
     * True only when receiptMap holds a SwipeIndicator of "C" or an empty string; a missing map,
     * key or value counts as not EMV.
     */
    public boolean isEmvTxn() {
        if (receiptMap == null) {
            return false;
        }
        if (!receiptMap.containsKey("SwipeIndicator")) {
            return false;
        }
        String swipeIndicator = (String) receiptMap.get("SwipeIndicator");
        if (swipeIndicator == null) {
            return false;
        }
        return swipeIndicator.equals("C") || swipeIndicator.equals("")
                || swipeIndicator.equals("");
    }

    /**
     * True when SpedResponse begins with one of four three-digit codes; a missing map, key or
     * value gives false. updateReceiptMap checks it before rewriting ResponseCode.
     */
    public boolean isReversalResponse() {
        if (receiptMap == null) {
            return false;
        }
        if (!receiptMap.containsKey("SpedResponse")) {
            return false;
        }
        String spedResponse = (String) receiptMap.get("SpedResponse");
        if (spedResponse == null) {
            return false;
        }

        return (spedResponse.startsWith("607") || spedResponse.startsWith("608")
            || spedResponse.startsWith("616") || spedResponse.startsWith("640"));
    }

    /**
     * Copies only the recognised keys; absent keys leave the current values, and a key present
     * with a null value sets the field to null. params must not be null.
     */
    public void setExtraParams(Map params) {
        if (params.containsKey("ref_url")) {
            setRefUrl((String) params.get("ref_url"));
        }
        if (params.containsKey("tip_amoumt")) {
            setTipAmount((String) params.get("tip_amoumt"));
        }
        if (params.containsKey("tax_amount")) {
            setTaxAmount((String) params.get("tax_amount"));
        }
        if (params.containsKey("tax_description")) {
            setTaxDescription((String) params.get("tax_description"));
        }
        if (params.containsKey("clerk_id")) {
            setClerkId((String) params.get("clerk_id"));
        }
        if (params.containsKey("clerk_name")) {
            setClerkName((String) params.get("clerk_name"));
        }
        if (params.containsKey("location_latitude")) {
            setLocationLatitude((String) params.get("location_latitude"));
        }
        if (params.containsKey("location_longitude")) {
            setLocationLongitude((String) params.get("location_longitude"));
        }
    }

    void setRefUrl(String refUrl) {
        this.refUrl = refUrl;
    }

    void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    void setTaxDescription(String taxDescription) {
        this.taxDescription = taxDescription;
    }

    void setClerkId(String clerkId) {
        this.clerkId = clerkId;
    }

    void setClerkName(String clerkName) {
        this.clerkName = clerkName;
    }

    void setLocationLatitude(String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    void setLocationLongitude(String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    String getRefUrl() {
        return refUrl;
    }

    String getTipAmount() {
        return tipAmount;
    }

    String getTaxAmount() {
        return taxAmount;
    }

    String getTaxDescription() {
        return taxDescription;
    }

    String getClerkId() {
        return clerkId;
    }

    String getClerkName() {
        return clerkName;
    }

    String getLocationLatitude() {
        return locationLatitude;
    }

    String getLocationLongitude() {
        return locationLongitude;
    }

    public void setAvsAddress(String avsAddress) {
        this.avsAddress = avsAddress;
    }

    public String getAvsAddress() {
        return this.avsAddress;
    }

    public void setAvsZipcode(String avsZipcode) {
        this.avsZipcode = avsZipcode;
    }

    public String getAvsZipcode() {
        return this.avsZipcode;
    }

    /**
     * Read back by updateReceiptMap, which copies a non-null invoice into the receipt as
     * Level2Invoice.
     */
    public void setLevel2Invoice(String level2Invoice) {
        this.level2Invoice = level2Invoice;
    }

    public String getLevel2Invoice() {
        return this.level2Invoice;
    }

    /**
     * Read back by updateReceiptMap, which copies a non-null value into the receipt as
     * Level2TaxAmount.
     */
    public void setLevel2TaxAmount(String level2TaxAmount) {
        this.level2TaxAmount = level2TaxAmount;
    }

    public String getLevel2TaxAmount() {
        return this.level2TaxAmount;
    }
}
