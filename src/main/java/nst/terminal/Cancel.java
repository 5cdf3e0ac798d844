/*
 * Runs a cancel by handing execution straight to terminal.doCancel().
 */
package nst.terminal;

public class Cancel extends Command
{
	public void execute() throws Exception
	{
		terminal.doCancel();
	}
}
