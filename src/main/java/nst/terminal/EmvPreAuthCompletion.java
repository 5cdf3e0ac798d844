/*
 * Holds the inputs of an EMV completion, including the raw completion data, with transaction code
 * "03". It overrides nothing, so request building and response keys come entirely from Command.
 */
package nst.terminal;

public class EmvPreAuthCompletion extends Command {
    public EmvPreAuthCompletion(String orderId, String txnNumber, String amount, String cc_num,
                                String cc_expdate, String cc_serviceCode, String ecom, String emvCompletionData) {
        super();
        this.txnNumber = txnNumber;
        this.orderId = orderId;
        this.amount = amount;
        this.cc_num = cc_num;
        this.cc_expdate = cc_expdate;
        this.cc_serviceCode = cc_serviceCode;
        this.ecom = ecom;
        this.emvCompletionData = emvCompletionData;
        this.transCode = "03";
    }
}
