/*
 * Callback interface with one no-argument method, so no data is passed.
 */
package nst.terminal;

public interface TerminalTransactionCompletedHandler {
    public void processTransactionCompleted();
}
