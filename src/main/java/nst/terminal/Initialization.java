/*
 * Builds an initialization request with trans code "90". Its parameters are the code, the terminal
 * id and a fixed literal. Every non-null deviceType gets the same seven-slot response layout,
 * which reads back only ResponseCode and TerminalId.
 */
package nst.terminal;

public class Initialization extends Command{
    public Initialization() {
        super();
        this.transCode = "90";
    }

    public void setResponseKeys() {
    	if(deviceType == null){return;}
    	if(deviceType.equals("I6")){
    		this.responseKeyIndex = new String[7];
    		this.responseKeyIndex[0] = "PospadResponseCode";
    		this.responseKeyIndex[1] = "TransType";
    		this.responseKeyIndex[2] = "TransDateTime";
    		this.responseKeyIndex[3] = "TerminalId";
    		this.responseKeyIndex[4] = "Timer";
    		this.responseKeyIndex[5] = "ResponseCode";
    		this.responseKeyIndex[6] = "TCRRL";
    		this.responseKeys = new String[]{"ResponseCode", "TerminalId"};
    	}
    	else{
    		// Any non-null type other than I6 gets exactly the I6 layout.
    		this.responseKeyIndex = new String[7];
    		this.responseKeyIndex[0] = "PospadResponseCode";
    		this.responseKeyIndex[1] = "TransType";
    		this.responseKeyIndex[2] = "TransDateTime";
    		this.responseKeyIndex[3] = "TerminalId";
    		this.responseKeyIndex[4] = "Timer";
    		this.responseKeyIndex[5] = "ResponseCode";
    		this.responseKeyIndex[6] = "TCRRL";
    		this.responseKeys = new String[]{"ResponseCode", "TerminalId"};
    	}
    }
    
    protected void generateRequest() {
   		this.addRequestParam(this.transCode);
        // terminal must be set before this runs, or a NullPointerException is thrown here.
        this.addRequestParam(terminal.getTerminalId());
        this.addRequestParam("0030000000001");
    }
}
