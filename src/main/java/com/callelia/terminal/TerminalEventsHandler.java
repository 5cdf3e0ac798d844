package com.callelia.terminal;

/**
 * Communication flow with terminal
 */
public interface TerminalEventsHandler {

    /**
     * Triggered when a connection has been established with the terminal
     */
    void terminalConnected();

    /**
     * Triggered when the above terminal has been disconnected (out of range, power off, etc)
     */
    void terminalDisconnected();

    /**
     * All processDisplay messages trigger this method.
     * @param displayMessage text to display on screen from Unipos
     */
    void processDisplay(String displayMessage);

    /**
     * All processStatus messages trigger this method.
     * @param statusResponse 2 digit status response from Unipos.
     */
    void processStatus(int statusResponse);

    /**
     * All processReceipt messages trigger this method.
     * @param terminalReceipt receipt information from unipos
     */
    void processReceipt(TerminalReceipt terminalReceipt);

    /**
     * Once a transaction call is sent, eventually, once Unipos has displayed a finished notice, this method will be triggered.
     * After Unipos signals "finished", it will no longer be listening for activity from the user and display a start char
     */
    void processTransactionCompleted();
}
