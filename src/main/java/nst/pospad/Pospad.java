/*
 * Runs a command/reply exchange with a device over a pair of byte streams. A caller sends a
 * command through request(String), which frames commands starting with 9. and writes the bytes
 * plus EOT, then blocks on this object's monitor. serialEvent must be called whenever input
 * arrives: it assembles bytes into a reply, handles ACK, NAK and NUL, ACKs each EOT-terminated
 * reply, and either hands it to the PospadResponseHandler or wakes the waiting request. Both sides
 * share theRequest, theResponse, the receive buffer and keepRunning, and coordinate through
 * wait/notifyAll on this. The other public methods wrap numbered commands and treat replies
 * starting with 099 or 052 as success.
 */
package nst.pospad;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Pospad implements Runnable {
	protected String portStr = null;
	protected static int baud = 9600;

	private static final String TAG = "nst.pospad.Pospad";
	/**
	 * Set after ETX so that the next byte, the LRC, is stored as-is even when it equals ACK, NAK,
	 * NUL or EOT.
	 */
	private boolean expectingLRC = false;
	private StringBuffer responseBuffer = new StringBuffer();

	DataOutputStream outputStream;
	DataInputStream inputStream;
	PospadResponseHandler responseHandler;


	/**
	 * Cleared when a read fails; request stops waiting and run returns once it sees false.
	 */
	private boolean keepRunning = true;

	/**
	 * Holds the framed request, so a NAK resends exactly the bytes that were sent first.
	 */
	private String theRequest;
	/**
	 * Null while a request waits; serialEvent sets it to a complete reply, or to "" on a lone NUL,
	 * to release the waiter.
	 */
	private String theResponse;

	private boolean isConnected = false;

	public Pospad(InputStream inputStream, OutputStream outputStream) throws Exception {
		init(inputStream, outputStream);
	}

	private void init(InputStream inputStream, OutputStream outputStream) {
		try {
			this.inputStream = new DataInputStream(inputStream);
			this.outputStream = new DataOutputStream(outputStream);
		} catch (Exception e) {
			tdAppendln_error("Problem getting in/out stream: '" + e.getMessage() + "'");
		}


	}

	/**
	 * ASCII control codes that frame messages (STX, ETX, EOT), acknowledge them (ACK, NAK) and
	 * separate reply fields (FS, GS).
	 */
	protected static final int NUL = 0x00;
	protected static final int SOH = 0x01;
	protected static final int STX = 0x02;
	protected static final int ETX = 0x03;
	protected static final int EOT = 0x04;
	protected static final int ENQ = 0x05;
	protected static final int ACK = 0x06;
	protected static final int NAK = 0x15;
	protected static final int ETB = 0x17;
	protected static final int FS = 0x1C;
	protected static final int GS = 0x1D;

	/**
	 * Never waits for input that has not arrived, so it must be called again on each data event.
	 */
	public void serialEvent() {
		byte[] theByte = new byte[1];
		while (keepRunning) {
			try {
				if (inputStream.available() == 0) break;				//Called per data event: read what has arrived, then return
				inputStream.readFully(theByte);							//Read the byte fromthe serial port

				if (expectingLRC) {										//If the previous char was ETX, the current byte is LRC and should be appended to buffer
					responseBuffer.append((char) theByte[0]);
					expectingLRC = false;
					continue;
				}

				// The empty response makes a pending request return "".
				if (responseBuffer.length() == 0 && theByte[0] == NUL) {					//Outside of a response, break immediate unblocks all waiting processes
					synchronized (this) {
						theResponse = "";
						Log.d(TAG, "About to notify all");
						this.notifyAll();
						Log.d(TAG, "After to notifying all");
					}
				} else {
					if (!expectingLRC && theByte[0] == ACK) {
						Log.d(TAG, "Got an ack!");
						responseBuffer = new StringBuffer();

					} else if (!expectingLRC && theByte[0] == NAK) {
						// request(byte[]) appends EOT again because the framed request is longer
						// than one byte.
						if (theRequest != null) {
							Log.d(TAG, "Got a NAK. Resending command!");
							responseBuffer = new StringBuffer();
							request(theRequest.getBytes());
						}

					} else {
						responseBuffer.append((char) theByte[0]);		//Add the byte to the response
						expectingLRC = theByte[0] == ETX;				//Set the flg if the current byte was ETX thet will indicate that the next byte will be LRC
					}

					if (expectingLRC || theByte[0] != EOT)				//wait until the EOT is rec'd before attempting to send ACK
						continue;

					Log.d(TAG, "\nGot a complete message of length " + responseBuffer.length());
					// Drops the trailing EOT; any STX, ETX and LRC bytes the device sent stay in
					// the reply.
					theResponse = responseBuffer.substring(0, responseBuffer.length() - 1);

					Log.d(TAG, "Sped: [" + this + "] is about to write ACK");
					request(ACK);										//ACK the received response

					// Unsolicited replies go to the handler, and only the listed prefixes also
					// wake a pending request, which then returns that same text.
					if (responseHandler != null && unsolicited(theResponse)) {
						Log.d(TAG, "Got an usolicited response");
						responseHandler.processResponse(theResponse);
						if (theResponse.startsWith("607") || theResponse.startsWith("608")
								|| theResponse.startsWith("616") || theResponse.startsWith("640") || theResponse.startsWith("609")) {
							
							synchronized (this) {
								Log.d(TAG, "About to notify all 607/608/609");
								this.notifyAll();
							}
						}
					} else {
						synchronized (this) {
							this.notifyAll();
						}
					}
					responseBuffer = new StringBuffer();
				}
			} catch (Exception ignored) {
				Log.d(TAG, "Got an exception while reading: " + ignored.getMessage());
				synchronized (this) {
					keepRunning = false;							//a pending request stops waiting
					this.notifyAll();
				}
				if (responseHandler != null)
					responseHandler.processResponse(null);
				break;
			}
		}
	}

	/**
	 * Each notifyAll wakes this loop, and it returns only after keepRunning has become false.
	 */
	public void run() {
		do {
			synchronized (this) {
				try {
					Log.d(TAG, "B4 wait in run");
					this.wait();
					Log.d(TAG, "After wait in run");
				} catch (Exception e) {
					Log.d(TAG, "Got an excepiton in run: '" + e.getMessage() + "'");
				}
			}
		} while (keepRunning);
	}

	public void setResponseHandler(PospadResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	/**
	 * wait() releases this monitor, which lets the synchronized blocks in serialEvent run while
	 * this call blocks.
	 */
	public synchronized String request(String message) throws Exception {
		theRequest = message;
		theResponse = null;
		expectingLRC = false;

		// Commands starting with 9. become STX + text + ETX + LRC, and the LRC covers the text and
		// ETX but not STX.
		if (message != null && message.startsWith("9.")) {
			if(theRequest.charAt(theRequest.length() - 1) != ETX){
				theRequest+= (char) ETX;					//Add ETX
			}

			try {
				byte[] bytes = theRequest.getBytes("ISO-8859-1");
				// For example, the text 9. plus ETX is the bytes 0x39, 0x2E and 0x03, which XOR to
				// 0x14, the final character.
				int lrc = getLRC(bytes);
				char c = (char) lrc;
				Log.d(TAG, "Got a lrc of int'" + lrc + "' and char '" + c + "'");
				theRequest = new String((char) STX + theRequest + c);
			} catch (Exception e) {
				Log.d(TAG, "Got an error trying getBytes 'ISO-8859-1'");
			}
		}
		try {
			request(theRequest.getBytes("ISO-8859-1"));
		} catch (Exception e) {
			Log.d(TAG, "Byte problem: " + e.getMessage());
			throw e;
		}

		// Ends when serialEvent stores a reply or reading stops.
		while (theResponse == null && keepRunning) {
			try {
				this.wait();
			} catch (Exception e) {
				Log.d(TAG, "Got an exception waiting for receipt: '" + e.getMessage() + "'");
			}
		}
		String retStr = theResponse;
		// For example, "ABCD9.xy" followed by ETX and LRC yields "9.xy": the first four characters
		// are skipped, then the last two are dropped.
		if (retStr != null && retStr.length() > 4) {
			// Only 9.xxx responses are unwrapped; everything else is returned as received
			String body = retStr.substring(4);
			if (body.startsWith("9.")) theResponse = body.substring(0, body.length() - 2);
		}

		return theResponse;
	}

	/**
	 * A single byte gets no EOT, which suits the ACK sent back for each reply.
	 */
	public void request(int message) throws Exception {
		request(new byte[]{(byte) message});
	}

	/**
	 * An IOException closes both streams before it is rethrown.
	 */
	public void request(byte[] message) throws Exception {
		try{
			Log.d(TAG, "About to write message of length " + message.length);
			outputStream.write(message);
			if (message.length > 1) {
				Log.d(TAG, "About to write EOT");
				outputStream.writeByte(EOT);
			}
			Log.d(TAG, "Finished writing message");

		}catch(IOException ioe){
			Log.e(TAG, "Got an i/o error while writing:" + ioe.getMessage());
			ioe.printStackTrace();
			close();
			throw ioe;
		} catch (Exception e) {
			Log.d(TAG, "Got an error writing:" + e.getMessage());
			throw e;
		}
	}

	private boolean unsolicited(String response) {
		// Codes 80 or 81 at characters 4 and 5, or the prefixes 607, 608, 616 and 640, mark an
		// unsolicited reply.
		if (response.length() < 6) return false;
		Log.d(TAG, "Testing for unsolicited message");
		String messageCode = response.substring(4, 6);
		if (messageCode.equals("80") || messageCode.equals("81")) {
			Log.d(TAG, "Received a 8x unsolicited message");
			return true;
		}
		if (response.startsWith("607")
				|| response.startsWith("608")
				|| response.startsWith("616")
				|| response.startsWith("640")
				) {
			Log.d(TAG, "Received a 6xx unsolicited message");
			return true;
		}
		return false;
	}

	/**
	 * XOR of all bytes, mapped to 0..255 (a byte result of -128 returns 128); at least one byte is
	 * required.
	 */
	private int getLRC(byte[] bytes) {
		byte lrc = bytes[0];
		Log.d(TAG, "Get lrc called for " + bytes.length + " bytes");
		for (int i = 1; i < bytes.length; i++) {
			lrc ^= bytes[i];
		}
		if (lrc < 0) return lrc + 256;
		return lrc;
	}

	/**
	 * Command 43 with the language after FS; a null reply or any exception gives false.
	 */
	public boolean setDisplayLang(int lang){
		try{
			String retStr = request("43" + (char) FS + lang);
			
			if(retStr.startsWith("099") || retStr.startsWith("052"))
				return true;
				
		}catch(Exception ignored){
		}
		return false;
	}
	
	/**
	 * Command 87 takes an option code after FS; the same success test applies to each 87 option
	 * below.
	 */
	public boolean enableMLMode(){
		try{
			String retStr = request("87" + (char) FS + "ML");
			
			if(retStr.startsWith("099") || retStr.startsWith("052"))
				return true;
				
		}catch(Exception ignored){
		}
		return false;
	}
	
	public boolean enableEmvPreauth(){
		try{
			String retStr = request("87" + (char) FS + "PE");
			
			if(retStr.startsWith("099") || retStr.startsWith("052"))
				return true;
				
		}catch(Exception ignored){
		}
		return false;
	}
	
	public boolean enableTip(){
		try{
			String retStr = request("87" + (char) FS + "TB");
			
			if(retStr.startsWith("099") || retStr.startsWith("052"))
				return true;
				
		}catch(Exception ignored){
		}
		return false;
	}
	
	public boolean disableTip(){
		try{
			String retStr = request("87" + (char) FS + "TF");
			
			if(retStr.startsWith("099") || retStr.startsWith("052"))
				return true;
				
		}catch(Exception ignored){
		}
		return false;
	}
	
	public void clearDisplay() {
	}

	public void display(String msg, int lineNo, int col) {
	}

	/**
	 * The serial number is the third FS field, cut at any EOT, so "099", FS, "a", FS, "S1" yields
	 * "S1"; any other outcome gives null.
	 */
	public String getSerialNo() {
		String serialNo = null;
		try{
			String ret = request("44");

			if(ret == null 
				|| !(ret.startsWith("099") || ret.startsWith("052")))
				return null;
				
			String fields[] = ret.split(String.valueOf((char) FS));
			Log.d(TAG, "fields lenght = " + fields.length);
			if(fields.length <= 2)
				return null;
			
			ret = fields[2];
			
			Log.d(TAG, "ret after reset = " + ret);
			int eotIndex = ret.indexOf(EOT);
			if(eotIndex != -1){
				Log.d(TAG, "ret has EOT at: " + eotIndex);
				ret = ret.substring(0, eotIndex);
			}
			
			serialNo = ret;
		}catch(Exception ignored){
		}
		
		return serialNo;
	}
	
	/**
	 * A reply with fewer than four fields throws inside the try and yields null.
	 */
	public String[] getMCEmvData(){
		String mcEmvData[] = null;
		try{
			String ret = request("20");
			
			if(!(ret.startsWith("099") || ret.startsWith("052")))
				return null;
				
			String fields[] = ret.split(String.valueOf((char) FS));
			mcEmvData = new String[] {fields[1], fields[2], fields[3]};
					
		}catch(Exception ignored){
		}
		return mcEmvData;
	}
	
	/**
	 * Gives "" on a bad status or a failure.
	 */
	public String getTrackData(int trackNo){
		String trackData = "";
		try{
			String cmd = "41" + (char)FS + trackNo + (char)FS + "YYY";
			String ret = request(cmd);
			Log.d(TAG, "Got a sped response for cmd 41 of length " + (ret == null ? 0 : ret.length()));

			if(!(ret.startsWith("099") || ret.startsWith("052")))	//if status code not success
				return trackData;
			
			trackData = ret.substring(8);	//omit postatus and track number
			
		}catch(Exception ignored){
		}
		return trackData;
	}
	
	public void close() {
		try {
			inputStream.close();
			outputStream.close();	
		} catch (Exception ignored) {
			Log.d(TAG, "Error closing comm port: " + ignored.getMessage());
		}
	}
	
	/**
	 * On a 099 reply the third field is split on GS into alias, key and exponent, returned after
	 * the status; other replies come back as raw FS fields, and failures as null.
	 */
	public String[] getPublicKeyData(){
		try{
			String ret = request("46");
			String[] fields = ret.split(String.valueOf((char) FS));
			String[] publicKeyData = fields;
			String status = fields[0];
			
			if(ret.startsWith("099")){
				Log.d(TAG, "Got 46 response of :" + ret);
				String[] fields3 = fields[2].split(String.valueOf((char) GS));
				Log.d(TAG, "alias is :" + fields3[0]);
				Log.d(TAG, "pub key :" + fields3[1]);
				Log.d(TAG, "exponent :" + fields3[2]);
				publicKeyData = new String[] {status, fields3[0], fields3[1], fields3[2]};
			}	
			return publicKeyData;
		}catch(Exception ignored){
			return null;
		}
	}
	
	public boolean enableSaf(){
		boolean enable = false;
		String ret = null;
		try{
			ret = request("87" + (char) FS + "SO");
			if(ret.startsWith("099") || ret.startsWith("052"))
				return true;
		}catch(Exception ignored){
		}
		return enable;
	}
	
	public boolean disableSaf(){
		boolean disable = false;
		String ret = null;
		try{
			ret = request("87" + (char) FS + "SF");
			if(ret.startsWith("099") || ret.startsWith("052"))
				return true;
		}catch(Exception ignored){
		}
		return disable;
	}
	
	/**
	 * Sends the text through request(String) unchanged; null on failure.
	 */
	public String safAction(String action){
		String str = null;
		try{
			str = request(action);
		}catch(Exception ignored){
		}
		return str;
	}
	
	public void cancel(){
		try{
			Log.d(TAG, "Sending cancel...");
			request("97");
		}catch(Exception ignored){
			Log.d(TAG, "Reset failed to sent.");
		}
	}

	private static void tdAppendln(String text) {
	}

	private static void tdAppendln_error(String text) {
	}

}
