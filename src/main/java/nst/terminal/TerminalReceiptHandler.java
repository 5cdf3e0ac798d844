/*
 * Callback interface whose single method is handed a TerminalReceipt to process.
 */
package nst.terminal;

public interface  TerminalReceiptHandler{
    public void processReceipt(TerminalReceipt receipt);
}
