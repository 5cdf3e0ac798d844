/*
 * Receives unsolicited device replies, or null once reading fails.
 */
package nst.pospad;

public interface PospadResponseHandler {

	public void processResponse(String response);
}
