package nst.terminal;

/**
 *
 * Interface for implementing Terminal Error Handler.
 * 
 */

public interface TerminalErrorHandler {
	/**
	 * Receives a TerminalException; its getErrorCode value identifies the failure.
	 */
	public void processError(TerminalException e);
}
