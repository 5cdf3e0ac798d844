package nst.terminal;

/**
 * Runs a single Command against a Terminal.
 * 
 * 
 */

public class TerminalCommand extends Thread {

	private Command command;
	private Terminal terminal;

	/**
	 * Creates a TerminalCommand that executes the given Command
	 * on the given Terminal.
	 *
	 */
	public TerminalCommand(Terminal terminal, Command command) {
		this.command = command;
		this.terminal = terminal;
	}

	public void run() {
		try {
			// The terminal is bound before execute. Any Exception is printed and swallowed, so
			// nothing propagates out of this thread.
			command.setTerminal(terminal);
			command.execute();
		} catch (Exception e) {
			System.out.println("Error in TerminalCommand: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Get the Command Object.
	 * @return the Command Object
	 */
	Command getCommand() {
		return command;
	}

}
