/*
 * Copies the fields of an nst.terminal.TerminalReceipt into a string map once, at construction, so
 * the getters below only look values up by key and never read the source object again. Six batch
 * totals are not copied but computed by total, which sums per-card-type counts and amounts with
 * BigDecimal. A HashMap holds nulls, so any getter returns null both when the source gave null and
 * when a key is absent. The key names are internal and must match between the constructor and the
 * getters.
 */
package com.callelia.terminal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;

public class TerminalReceipt {
    /**
     * Keyed by the internal names written in the constructor; several differ from the getter
     * names, e.g. "swipeIndicator" is read by getPanEntry and "transId" by getTransactionNo.
     */
    private HashMap<String, String> receiptMap;

    /**
     * Package-private, so only code in com.callelia.terminal builds receipts. The whole map is
     * filled here, and a source getter that throws aborts construction.
     */
    TerminalReceipt(nst.terminal.TerminalReceipt terminalReceipt) {
        this.receiptMap = new HashMap<>();
        receiptMap.put("terminalId", terminalReceipt.getTerminalId());
        receiptMap.put("custId", terminalReceipt.getCustId());
        receiptMap.put("expDate", terminalReceipt.getExpDate());
        receiptMap.put("transType", terminalReceipt.getTransType());
        receiptMap.put("receiptId", terminalReceipt.getReceiptId());
        receiptMap.put("referenceNum", terminalReceipt.getRefNum());
        // The ISO code is stored under two keys with the same value.
        receiptMap.put("isoResponseCode", terminalReceipt.getIsoCode());
        receiptMap.put("iso", terminalReceipt.getIsoCode());
        receiptMap.put("cardType", terminalReceipt.getCardType());
        receiptMap.put("authCode", terminalReceipt.getAuthCode());
        receiptMap.put("complete", terminalReceipt.getCompleted());
        receiptMap.put("message", terminalReceipt.getMessage());
        receiptMap.put("transTime", terminalReceipt.getTransTime());
        receiptMap.put("transDate", terminalReceipt.getTransDate());
        receiptMap.put("languageCode", terminalReceipt.getLang());
        receiptMap.put("accountType", terminalReceipt.getAccountType());
        receiptMap.put("ecom", terminalReceipt.getEcom());
        receiptMap.put("pan", terminalReceipt.getPan());
        receiptMap.put("transId", terminalReceipt.getTransactionNo());
        receiptMap.put("storeId", terminalReceipt.getStoreId());
        receiptMap.put("orderId", terminalReceipt.getOrderId());
        receiptMap.put("apiToken", terminalReceipt.getApiToken());
        receiptMap.put("transAmount", terminalReceipt.getAmount());
        receiptMap.put("responseCode", terminalReceipt.getResponseCode());
        // The source error code is an int, so it is turned into text here; Integer.toString never
        // returns null, so this entry always holds a string such as "0".
        receiptMap.put("errorCode", Integer.toString(terminalReceipt.getErrorCode()));
        receiptMap.put("errorMessage", terminalReceipt.getErrorMessage());
        receiptMap.put("tipAmount", terminalReceipt.getTipAmount());
        receiptMap.put("track2", terminalReceipt.getTrack2());
        receiptMap.put("MCEmvData1", terminalReceipt.getMCEmvData1());
        receiptMap.put("MCEmvData2", terminalReceipt.getMCEmvData2());
        receiptMap.put("MCEmvData3", terminalReceipt.getMCEmvData3());
        receiptMap.put("appPreferredName", terminalReceipt.getAppPreferredName());
        receiptMap.put("appLabel", terminalReceipt.getAppLabel());
        receiptMap.put("cardPlan", terminalReceipt.getCardPlan());
        receiptMap.put("aid", terminalReceipt.getAid());
        receiptMap.put("swipeIndicator", terminalReceipt.getPanEntry());
        receiptMap.put("ARQC", terminalReceipt.getARQC());
        receiptMap.put("TvrARQC", terminalReceipt.getTvrARQC());
        receiptMap.put("TCACC", terminalReceipt.getTCACC());
        receiptMap.put("TvrTCACC", terminalReceipt.getTvrTCACC());
        receiptMap.put("cvmIndicator", terminalReceipt.getCvmIndicator());
        receiptMap.put("serviceCode", terminalReceipt.getServiceCode());
        receiptMap.put("TSI", terminalReceipt.getTSI());
        receiptMap.put("echoData", terminalReceipt.getEchoData());
        receiptMap.put("timedOut", terminalReceipt.getTimedOut());
        receiptMap.put("ticket", terminalReceipt.getTicket());
        receiptMap.put("level2Invoice", terminalReceipt.getLevel2Invoice());
        receiptMap.put("level2TaxAmount", terminalReceipt.getLevel2TaxAmount());
        receiptMap.put("avsStatusCode", terminalReceipt.getAvsStatusCode());
        receiptMap.put("cvdResult", terminalReceipt.getCvdResult());
        // The index of each key is the kind passed to total, which picks the same position from
        // its own values array, so the two orders must stay aligned: index 3 is refundAmount in
        // both.
        String[] totals = {"purchaseCount", "purchaseAmount", "refundCount", "refundAmount", "correctionCount", "correctionAmount"};
        for (int kind = 0; kind < totals.length; kind++) {
            receiptMap.put(totals[kind], total(terminalReceipt, kind));
        }
    }

    /**
     * A batch total (in the order of the keys above) summed over the card types of the bank
     * totals; null when the receipt has no bank totals, whose getters then throw.
     */
    private static String total(nst.terminal.TerminalReceipt receipt, int kind) {
        // Starting at zero means a receipt whose card types iterator is empty yields "0", not
        // null.
        BigDecimal sum = BigDecimal.ZERO;
        try {
            // Raw Iterator, so each element is cast; a non-String element throws
            // ClassCastException, which is not caught here.
            for (Iterator types = receipt.getCardTypes(); types.hasNext(); ) {
                String type = (String) types.next();
                // All six values are fetched for every card type even though only values[kind] is
                // used, so one throwing getter fails every kind alike.
                String[] values = {receipt.getPurchaseCount(type), receipt.getPurchaseAmount(type), receipt.getRefundCount(type),
                        receipt.getRefundAmount(type), receipt.getCorrectionCount(type), receipt.getCorrectionAmount(type)};
                // A null value for a card type is skipped rather than counted; a non-numeric one
                // makes new BigDecimal throw NumberFormatException, which escapes to the
                // constructor. Example: purchase amounts "10.50" and "2.25" for two card types
                // with kind 1 give 12.75.
                sum = values[kind] == null ? sum : sum.add(new BigDecimal(values[kind]));
            }
        } catch (NullPointerException e) {
            return null;
        }
        // toPlainString avoids exponent notation, so a sum equal to 1E+3 comes out as "1000".
        return sum.toPlainString();
    }

    public String getTerminalId() {
        return this.receiptMap.get("terminalId");
    }

    public String getCustId() { return this.receiptMap.get("custId"); }

    public String getExpDate() {
        return this.receiptMap.get("expDate");
    }

    public String getTransType() {
        return this.receiptMap.get("transType");
    }

    public String getReceiptId() {
        return this.receiptMap.get("receiptId");
    }

    public String getRefNum() {
        return this.receiptMap.get("referenceNum");
    }

    /**
     * Reads the "isoResponseCode" copy; the "iso" key holds the same value.
     */
    public String getIsoCode() {
        return this.receiptMap.get("isoResponseCode");
    }

    public String getCardType() {
        return this.receiptMap.get("cardType");
    }

    public String getAuthCode() {
        return this.receiptMap.get("authCode");
    }

    public String getCompleted() {
        return this.receiptMap.get("complete");
    }

    public String getMessage() {
        return this.receiptMap.get("message");
    }

    public String getTransTime() {
        return this.receiptMap.get("transTime");
    }

    public String getTransDate() {
        return this.receiptMap.get("transDate");
    }

    public String getLang() {
        return this.receiptMap.get("languageCode");
    }

    public String getAccountType() {
        return this.receiptMap.get("accountType");
    }

    public String getEcom() {
        return this.receiptMap.get("ecom");
    }

    public String getPan() {
        return this.receiptMap.get("pan");
    }

    /**
     * The transaction number is kept under the key "transId".
     */
    public String getTransactionNo() { return this.receiptMap.get("transId"); }

    public String getStoreId() { return this.receiptMap.get("storeId"); }

    public String getOrderId() { return this.receiptMap.get("orderId"); }

    public String getApiToken() { return this.receiptMap.get("apiToken"); }

    /**
     * The transaction amount is kept under "transAmount", as the text the source returned.
     */
    public String getAmount() { return this.receiptMap.get("transAmount"); }

    public String getResponseCode() { return this.receiptMap.get("responseCode"); }

    public String getErrorMessage() { return this.receiptMap.get("errorMessage"); }

    public String getTipAmount() { return this.receiptMap.get("tipAmount"); }

    public String getTrack2() { return this.receiptMap.get("track2"); }

    /**
     * This and the five getters after it return the totals computed by total, as plain decimal
     * strings, or null when summing hit a NullPointerException.
     */
    public String getPurchaseCount() { return this.receiptMap.get("purchaseCount"); }

    public String getPurchaseAmount() { return this.receiptMap.get("purchaseAmount"); }

    public String getRefundCount() { return this.receiptMap.get("refundCount"); }

    public String getRefundAmount() { return this.receiptMap.get("refundAmount"); }

    public String getCorrectionCount() { return this.receiptMap.get("correctionCount"); }

    public String getCorrectionAmount() { return this.receiptMap.get("correctionAmount"); }

    public String getMCEmvData1() { return this.receiptMap.get("MCEmvData1"); }

    public String getMCEmvData2() { return this.receiptMap.get("MCEmvData2"); }

    public String getMCEmvData3() { return this.receiptMap.get("MCEmvData3"); }

    public String getAppPreferredName() { return this.receiptMap.get("appPreferredName"); }

    public String getAppLabel() { return this.receiptMap.get("appLabel"); }

    public String getCardPlan() { return this.receiptMap.get("cardPlan"); }

    public String getAid() { return this.receiptMap.get("aid"); }

    /**
     * Pan entry data is stored under the key "swipeIndicator".
     */
    public String getPanEntry() { return this.receiptMap.get("swipeIndicator"); }

    public String getARQC() { return this.receiptMap.get("ARQC"); }

    public String getTvrARQC() { return this.receiptMap.get("TvrARQC"); }

    public String getTCACC() { return this.receiptMap.get("TCACC"); }

    public String getTvrTCACC() { return this.receiptMap.get("TvrTCACC"); }

    public String getCvmIndicator() { return this.receiptMap.get("cvmIndicator"); }

    public String getServiceCode() { return this.receiptMap.get("serviceCode"); }

    public String getTSI() { return this.receiptMap.get("TSI"); }

    public String getTicket() { return this.receiptMap.get("ticket"); }

    public String getTimedOut() { return this.receiptMap.get("timedOut"); }

    /**
     * Unlike the other getters this value comes from Integer.toString in the constructor, so it is
     * never null.
     */
    public String getErrorCode() { return this.receiptMap.get("errorCode"); }

    public String getEchoData() { return this.receiptMap.get("echoData"); }

    public String getLevel2Invoice() { return this.receiptMap.get("level2Invoice"); }

    public String getLevel2TaxAmount() { return this.receiptMap.get("level2TaxAmount"); }

    public String getAvsStatusCode() { return this.receiptMap.get("avsStatusCode"); }

    public String getCvdResult() { return this.receiptMap.get("cvdResult"); }
}
