/*
 * Command whose only setup is trans code "20".
 */
package nst.terminal;

public class MCEmvData extends Command{
	
    public MCEmvData() {
	    this.transCode = "20";
	}
}
