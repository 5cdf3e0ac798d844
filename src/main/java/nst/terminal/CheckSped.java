/*
 * Command whose only own setup is setting transaction code 22.
 */
package nst.terminal;

public class CheckSped extends Command
{
	public CheckSped()
	{
		transCode = "22";
	}
}
