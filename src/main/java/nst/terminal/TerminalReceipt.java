/*
 * Holds the result of one terminal transaction as mostly String fields behind plain getters and
 * setters. fill(Map) is the main path in: it copies values from a response map into the fields,
 * pads the transaction type, parses the error code and marks the receipt completed. The
 * bank-totals getters pass each query on to the BankTotals object given to setBankTotals, keyed by
 * terminal_id. Because of that, setBankTotals and setTerminalId must both be called before those
 * getters are used. The void TerminalReceipt method fills the request-side fields in a single
 * call.
 */
package nst.terminal;

import JavaAPI.BankTotals;

import java.util.Iterator;
import java.util.Map;

public class TerminalReceipt{
    String message;
    String res_code;
    String receipt_id;
    String auth_code;
    String txn_no;
    String card_type;
    String pan;
    String trans_type;
    String account_type;
    String trans_date;
    String trans_time;
    String ref_num;
    String iso_code;
    String amount;
    String lang;
    String ecom;
    String exp_date;

    //summary data
    BankTotals bankTotals;

    String error_msg;
    /**
     * Stays at the int default of 0 until fill or setErrorCode sets it, so 0 also means no usable
     * error code was received.
     */
    int error_code;

    String tipAmount;
    String emvCompletionData;

    //EMV
    String pan_entry;
    String aid;
    String app_label;
    String app_preferred_name;
    String card_plan;
    String arqc;
    String tvr_arqc;
    String tc_acc;
    String tvr_tcacc;
    String cvm_indicator;
    String service_code;
    String tsi;

    //Cashback
    String cashback_amount;

    //SAF (Store And Forward)
    String saf_count;
    String ticket;

    String timed_out;

    String cust_id;

    String echo_data;

    //Mastercard EMV data
    String mcEmvData1;
    String mcEmvData2;
    String mcEmvData3;

    //AVS
    String avsStatusCode;
    //CVD
    String cvdResult;

    // Level-II
    String level2Invoice;
    String level2TaxAmount;

    String terminal_id;
    String api_token;
    String order_id;
    String store_id;
    /**
     * Starts as the string "false" and becomes "true" only through setCompleted or a fill call
     * with a non-null map.
     */
    String completed = "false";

    /**
     * These are the only defaults set here; a later fill replaces both with whatever the map
     * holds, which may be null.
     */
    public TerminalReceipt() {
        tipAmount = "0.00";
        emvCompletionData = "";
    }

    // A plain method (not a constructor) that sets the transaction fields in one call
    public void TerminalReceipt(String order_id, String amount, String pan, String exp_date, String txn_no,
            String cust_id, String ecom, int transType) {
        // transType is turned into a string with no padding, so 5 is stored as "5", while
        // setTransType("5") would store "05".
        this.order_id = order_id;
        this.amount = amount;
        this.pan = pan;
        this.exp_date = exp_date;
        this.txn_no = txn_no;
        this.cust_id = cust_id;
        this.ecom = ecom;
        this.trans_type = String.valueOf(transType);
    }

    public void setTerminalId(String terminal_id){
        this.terminal_id = terminal_id;
    }

    public String getTerminalId(){
        return this.terminal_id;
    }

    public void setCustId(String cust_id){
        this.cust_id = cust_id;
    }
    
    public String getCustId(){
        return this.cust_id;
    }
    
    public void setExpDate(String exp_date){
        this.exp_date = exp_date;
    }
    
    public String getExpDate(){
        return this.exp_date;
    }
    
    /**
     * Examples: "7" becomes "07" and "" becomes "0". "12" and null are stored unchanged, because
     * null and any string longer than one character skip the padding branch.
     */
    public void setTransType(String type){
    	// single-character types are padded with a leading zero
    	if(type == null || type.length() > 1) {
    		this.trans_type = type;
    	}
    	else {
    		this.trans_type = "0" + type;
    	}
    }

    public String getTransType(){
        return this.trans_type;
    }

    public void setReceiptId(String receipt_id){
        this.receipt_id = receipt_id;
    }
    
    public String getReceiptId(){
        return this.receipt_id;
    }
    
    public void setRefNum(String ref_num){
        this.ref_num = ref_num;
    }
    
    public String getRefNum(){
        return this.ref_num;
    }
    
    public void setIsoCode(String iso_code){
        this.iso_code = iso_code;
    }    
    
    public String getIsoCode(){
        return this.iso_code;
    }
    
    public void setCardType(String card_type){
        this.card_type = card_type;
    }
    
    public String getCardType(){
        return this.card_type;
    }

    public void setAuthCode(String auth_code){
        this.auth_code = auth_code;
    }
    public String getAuthCode(){
        return this.auth_code;
    }

    public void setCompleted(String completed){
        this.completed = completed;
    }
    public String getCompleted(){
        return this.completed;
    }

    public void setMessage(String message){
        this.message = message;
    }
    public String getMessage(){
        return this.message;
    }

    public void setTransTime(String trans_time){
        this.trans_time = trans_time;
    }
    public String getTransTime(){
        return this.trans_time;
    }

    public void setTransDate(String trans_date){
        this.trans_date = trans_date;
    }
    public String getTransDate(){
        return this.trans_date;
    }

    public void setLang(String lang){
        this.lang = lang;
    }
    public String getLang(){
        return this.lang;
    }

    public void setAccountType(String account_type){
        this.account_type = account_type;
    }
    public String getAccountType(){
        return this.account_type;
    }

    public void setEcom(String ecom){
        this.ecom = ecom;
    }
    public String getEcom(){
        return this.ecom;
    }

    public void setPan(String pan){
        this.pan = pan;
    }
    public String getPan(){
        return this.pan;
    }

    public void setTransactionNo(String txn_no){
        this.txn_no = txn_no;
    }
    public String getTransactionNo(){
        return this.txn_no;
    }
    
    public void setStoreId(String store_id) {
    	this.store_id = store_id;
    }

    public String getStoreId() {
    	return this.store_id;
    }
    
    public void setOrderId(String order_id) {
    	this.order_id = order_id;
    }

    public String getOrderId() {
    	return this.order_id;
    }

    public void setApiToken(String api_token) {
    	this.api_token = api_token;
    }

    public String getApiToken() {
    	return this.api_token;
    }
    
    public void setAmount(String amount) {
    	this.amount = amount;
    }
    
    public String getAmount() {
    	return this.amount;
    }
    
    public void setResponseCode(String res_code) {
    	this.res_code = res_code;
    }
    
    public String getResponseCode() {
    	return this.res_code;
    }
    
    public void setErrorCode(int error_code) {
    	this.error_code = error_code;
    }
    
    public int getErrorCode() {
    	return this.error_code;
    }
    
    public void setErrorMessage(String error_msg) {
    	this.error_msg = error_msg;
    }
    
    public String getErrorMessage() {
    	return this.error_msg;
    }

    public String getTipAmount(){
        return tipAmount;
    }
    /**
     * Package-private, so code outside this package cannot change the tip; within this file only
     * fill calls it.
     */
    void setTipAmount(String tipAmount){
        this.tipAmount = tipAmount;
    }

    /**
     * fill never reads a track2 key, so this value comes only from setTrack2.
     */
    String track2;
    public void setTrack2(String track2){
        this.track2 = track2;
    }
    public String getTrack2(){
        return track2;
    }

//Bank totals
//=========
    public void setBankTotals(BankTotals bankTotals){
        // The reference is stored as given. A null here, or a map in fill with no "BankTotals"
        // entry, leaves the totals getters below with nothing to call.
        this.bankTotals = bankTotals;
    }

    //card types reported in the bank totals for this terminal
    public Iterator getCardTypes() {
        // Uses the current terminal_id as the lookup key. If bankTotals is null, this getter and
        // the six below throw NullPointerException. The raw Iterator carries no element type, so
        // callers must cast each element.
        return bankTotals.getCardTypes(this.terminal_id);
    }
    /**
     * This getter and the five after it all pass the same terminal_id together with the caller's
     * type, and return BankTotals' String result unchanged.
     */
    public String getPurchaseCount(String type) {
        return bankTotals.getPurchaseCount(this.terminal_id,type);
    }
    public String getPurchaseAmount(String type) {
        return bankTotals.getPurchaseAmount(this.terminal_id,type);
    }
    public String getRefundCount(String type) {
        return bankTotals.getRefundCount(this.terminal_id,type);
    }
    public String getRefundAmount(String type) {
        return bankTotals.getRefundAmount(this.terminal_id,type);
    }
    public String getCorrectionCount(String type) {
        return bankTotals.getCorrectionCount(this.terminal_id,type);
    }
    public String getCorrectionAmount(String type) {
        return bankTotals.getCorrectionAmount(this.terminal_id,type);
    }

    /**
     * Package-private like setTipAmount; fill sets it from "EmvCompletionData", replacing the
     * constructor's empty string.
     */
    void setEmvCompletionData(String emvCompletionData){
        this.emvCompletionData = emvCompletionData;
    }
    public String getEmvCompletionData(){
        return emvCompletionData;
    }

    /**
     * The three Mastercard EMV fields are not read by fill, so they keep their values unless these
     * setters are called directly.
     */
    public void setMCEmvData1(String mcEmvData1) {
        this.mcEmvData1 = mcEmvData1;
    }
    public String getMCEmvData1() {
        return mcEmvData1;
    }
    public void setMCEmvData2(String mcEmvData2) {
        this.mcEmvData2 = mcEmvData2;
    }
    public String getMCEmvData2() {
        return mcEmvData2;
    }
    public void setMCEmvData3(String mcEmvData3) {
        this.mcEmvData3 = mcEmvData3;
    }
    public String getMCEmvData3() {
        return mcEmvData3;
    }

    public void setAppPreferredName(String app_preferred_name){
        this.app_preferred_name = app_preferred_name;
    }
    public String getAppPreferredName(){
        return this.app_preferred_name;
    }

    public void setAppLabel(String app_label){
        this.app_label = app_label;
    }
    public String getAppLabel(){
        return this.app_label;
    }

    public void setCardPlan(String card_plan){
        this.card_plan = card_plan;
    }
    public String getCardPlan(){
        return this.card_plan;
    }

    public void setAid(String aid){
        this.aid = aid;
    }
    public String getAid(){
        return this.aid;
    }

    public void setPanEntry(String pan_entry){
        this.pan_entry = pan_entry;
    }
    public String getPanEntry(){
        return this.pan_entry;
    }

    public void setARQC(String arqc){
        this.arqc = arqc;
    }
    public String getARQC(){
        return this.arqc;
    }

    public void setTvrARQC(String tvr_arqc){
        this.tvr_arqc = tvr_arqc;
    }
    public String getTvrARQC(){
        return this.tvr_arqc;
    }

    public void setTCACC(String tc_acc){
        this.tc_acc = tc_acc;
    }
    public String getTCACC(){
        return this.tc_acc;
    }

    public void setTvrTCACC(String tvr_tcacc){
        this.tvr_tcacc = tvr_tcacc;
    }
    public String getTvrTCACC(){
        return this.tvr_tcacc;
    }

    public void setCvmIndicator(String cvm_indicator){
        this.cvm_indicator = cvm_indicator;
    }
    public String getCvmIndicator(){
        return this.cvm_indicator;
    }

    public void setServiceCode(String service_code){
        this.service_code = service_code;
    }
    public String getServiceCode(){
       return this.service_code;
    }

    public void setTSI(String tsi){
        this.tsi = tsi;
    }
    public String getTSI() {
        return this.tsi;
    }

    public void setCashBackAmount(String cashback_amount){
        this.cashback_amount = cashback_amount;
    }
    public String getCashBackAmount(){
        return this.cashback_amount;
    }

    /**
     * saf_count, echo_data, cust_id, terminal_id, store_id, order_id and api_token are likewise
     * not touched by fill.
     */
    public void setSafCount(String saf_count){
        this.saf_count = saf_count;
    }
    public String getSafCount(){
        return this.saf_count;
    }

    public void setTicket(String ticket){
        this.ticket = ticket;
    }
    public String getTicket(){
        return this.ticket;
    }

    public void setTimedOut(String timed_out){
        this.timed_out = timed_out;
    }
    public String getTimedOut(){
        return this.timed_out;
    }

    public void setEchoData(String echo_data) {
        this.echo_data = echo_data;
    }

    public String getEchoData() {
        return this.echo_data;
    }

    public void setAvsStatusCode(String avsStatusCode) {
        this.avsStatusCode = avsStatusCode;
    }

    public String getAvsStatusCode() {
           return this.avsStatusCode;
    }

    public void setCvdResult(String cvdResult) {
    this.cvdResult = cvdResult;
    }

    public String getCvdResult() {
        return this.cvdResult;
    }

    public void setLevel2Invoice(String level2Invoice) {
        this.level2Invoice = level2Invoice;
    }

    public String getLevel2Invoice() {
        return this.level2Invoice;
    }

    public void setLevel2TaxAmount(String level2TaxAmount) {
        this.level2TaxAmount = level2TaxAmount;
    }

    public String getLevel2TaxAmount() {
        return this.level2TaxAmount;
    }

    /**
     * A null map returns at once and leaves every field, including completed, as it was. Otherwise
     * every key below is read. A missing key yields null and overwrites any earlier value, so
     * repeated fills do not merge.
     */
    void fill(Map msg) {
        if (msg == null)
            return;
        // Each cast throws ClassCastException if the map holds a non-String under that key, and
        // this stops fill partway through. Only the error-code parse at the end is guarded.
        setMessage((String) msg.get("Message"));
        setResponseCode((String) msg.get("ResponseCode"));
        setReceiptId((String) msg.get("ReceiptId"));
        setAuthCode((String) msg.get("AuthCode"));
        setTransactionNo((String) msg.get("TransactionNo"));
        setCardType((String) msg.get("CardType"));
        setPan((String) msg.get("Pan"));
        // Goes through setTransType, so a one-character value such as "3" is stored as "03".
        setTransType((String) msg.get("TransType"));
        setAccountType((String) msg.get("AccountType"));
        setTransDate((String) msg.get("TransDate"));
        setTransTime((String) msg.get("TransTime"));
        setRefNum((String) msg.get("ReferenceNumber"));
        setIsoCode((String) msg.get("ISOResponseCode"));
        setAmount((String) msg.get("Amount"));
        // A map without "TipAmount" sets the tip to null, replacing the constructor's "0.00".
        setTipAmount((String) msg.get("TipAmount"));
        setLang((String) msg.get("LanguageCode"));
        setEcom((String) msg.get("Ecom"));
        setExpDate((String) msg.get("ExpiryDate"));
        // Set unconditionally, whatever ResponseCode or ErrorMessage say, so it marks only that a
        // response map was applied.
        setCompleted("true");
        // The only non-String value read. It must be a BankTotals instance or null, or the cast
        // throws.
        setBankTotals((BankTotals) msg.get("BankTotals"));
        setEmvCompletionData((String) msg.get("EmvCompletionData"));

        // The "SwipeIndicator" key is what fills pan_entry.
        setPanEntry((String) msg.get("SwipeIndicator"));
        setAid((String) msg.get("AID"));
        setAppLabel((String) msg.get("AppLabel"));
        setAppPreferredName((String) msg.get("AppPreferredName"));
        // The same "CardType" key fills both card_type and card_plan, so the two always match
        // after fill.
        setCardPlan((String) msg.get("CardType"));
        setARQC((String) msg.get("ARQC"));
        setTvrARQC((String) msg.get("TVRARQC"));
        setTCACC((String) msg.get("TCACC"));
        setTvrTCACC((String) msg.get("TVRTCACC"));
        setCvmIndicator((String) msg.get("CvmIndicator"));
        setServiceCode((String) msg.get("ServiceCode"));
        setTSI((String) msg.get("TSI"));
        setCashBackAmount((String) msg.get("CashBackAmount"));
        setTicket((String) msg.get("Ticket"));
        setTimedOut((String) msg.get("TimedOut"));
        setAvsStatusCode((String) msg.get("AvsStatusCode"));
        setCvdResult((String) msg.get("CvdResult"));
        setLevel2Invoice((String) msg.get("Level2Invoice"));
        setLevel2TaxAmount((String) msg.get("Level2TaxAmount"));

        setErrorMessage((String) msg.get("ErrorMessage"));
        // Any failure here falls back to 0. For example, "12" gives 12, but "abc"
        // (NumberFormatException), a missing key (parseInt(null) throws) or a non-String value
        // (ClassCastException) all end up as 0.
        try {
            setErrorCode(Integer.parseInt((String) msg.get("ErrorCode")));
        }
        catch (Exception e) {
            setErrorCode(0);
        }
    }
}
