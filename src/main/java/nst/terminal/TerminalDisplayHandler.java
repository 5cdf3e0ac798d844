package nst.terminal;

/**
 *
 * Interface for implementing Terminal Display Handler.
 * 
 */

public interface TerminalDisplayHandler {
	/**
	 * Receives display text for the terminal; the argument is the text itself.
	 */
	public void processDisplay(String display);
}
