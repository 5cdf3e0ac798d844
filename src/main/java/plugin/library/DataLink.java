/*
 * Builds and checks framed binary messages: the byte 'H', a 2-byte body length, the body and a
 * 2-byte CRC-16 of the body. Requests are built in outputDataBuffer with newRequest, then add*
 * calls, then finalizeRequest. Answers land in inputDataBuffer through readAnswer or checkData and
 * are read back with get* calls, each value led by a one-byte type tag. The parsers read length
 * and CRC low byte first, while writers use the buffers' native order. The running CRC and len are
 * static, so every instance shares them.
 */
package plugin.library;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataLink {
	private static final String TAG = "LOGGED:::dataLink";
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Each byte becomes '#' plus two uppercase hex digits, so {0x0A, 0xFF} gives "#0A#FF"; the
	 * two-argument form converts only the first length bytes.
	 */
	public static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, bytes.length);
    }
    public static String bytesToHex(byte[] bytes, int length) {
        char[] hexChars = new char[length * 3];
		for (int i=0; i<length; i++ ) {
			int v = bytes[i] & 0xFF;
			hexChars[3*i]   = '#';
            hexChars[3*i+1] = hexArray[v >>> 4];
            hexChars[3*i+2] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

	ByteBuffer inputDataBuffer;
	ByteBuffer outputDataBuffer;

	/**
	 * Tags that the add* methods write before each value and the get* methods check.
	 */
	static final byte  dtChar	= 0;
	static final byte  dtShort	= 1;
	static final byte  dtInt	= 2;
	static final byte  dtFloat	= 3;
	static final byte  dtString	= 4;
	static final byte  dtLong	= 5;
	static final byte  dtVoid	= 6;

    public ByteBuffer getInputDataBuffer() {
        return inputDataBuffer;
    }

    public ByteBuffer getOutputDataBuffer() {
        return outputDataBuffer;
    }

	public void setInputDataBuffer(ByteBuffer inputDataBuffer) {
		this.inputDataBuffer = inputDataBuffer;
	}

	public void setOutputDataBuffer(ByteBuffer outputDataBuffer) {
		this.outputDataBuffer = outputDataBuffer;
	}


	static final int CRC_POLYNOM = 33800;
	/**
	 * The sum starts from 0xFFFF, the preset.
	 */
	static final int CRC_PRESET  = (65535);

	/**
	 * Running CRC shared by every instance; resetCheckSum must run before each new sum.
	 */
	static int tempCheckSum  = 0;

	public void resetCheckSum(){
		tempCheckSum = CRC_PRESET;
	}
	
	/**
	 * Folds in one byte least significant bit first: eight shift-right steps, with the polynomial
	 * XORed in whenever the bit shifted out is 1, keeping the sum within 16 bits.
	 */
	void calcCheckSum(byte b)
	{
		tempCheckSum = b & 0xFF ^ tempCheckSum;	// CRC-16, reflected polynomial 0x8408
        for(byte i=0; i < 8; i++)
			if((tempCheckSum & 0x0001)>0)
				tempCheckSum = (tempCheckSum >>1) ^  CRC_POLYNOM;
			else
				tempCheckSum = (tempCheckSum >>1);
	}

	/**
	 * Body or string length last seen by checkData or getString.
	 */
	static int len = 0;

	/**
	 * Each buffer holds 2048 bytes, so putting a longer frame throws BufferOverflowException.
	 */
	DataLink(){
		inputDataBuffer = ByteBuffer.allocate(2048);
		inputDataBuffer.order(ByteOrder.nativeOrder());
	
		outputDataBuffer = ByteBuffer.allocate(2048);
		outputDataBuffer.order(ByteOrder.nativeOrder());
	}
	DataLink(ByteBuffer in, ByteBuffer out){
		inputDataBuffer = in;
		outputDataBuffer = out;
	}

	public void setdata(ByteBuffer in){
		
	}

	/**
	 * Writes 'H' and a zero length that finalizeRequest later overwrites; add* calls go after
	 * this.
	 */
	public void newRequest() {
		((Buffer) outputDataBuffer).clear();
		outputDataBuffer.put((byte)'H');
		outputDataBuffer.putShort((short)0);
	}

	/**
	 * Sums the bytes after the 3-byte header, appends the CRC, stores the body length at index 1
	 * and flips the buffer for sending. After one addInt the position is 8, so 5 bytes are summed,
	 * the CRC moves the position to 10, and 10 - 5 = 5 is stored.
	 */
	public void finalizeRequest() {
		int reqSize=outputDataBuffer.position();
		((Buffer) outputDataBuffer).rewind();
		outputDataBuffer.get();
		outputDataBuffer.getShort();
		reqSize-=3;
		
		resetCheckSum();
		while(reqSize-->0)
			calcCheckSum(outputDataBuffer.get());	// add to CRC
		
		outputDataBuffer.putShort((short) (tempCheckSum & 0xFFFF));	// add CRC to the request
		
		outputDataBuffer.putShort(1, (short) (outputDataBuffer.position()-5));
		((Buffer) outputDataBuffer).flip();
	}

	/**
	 * This is the whole backing array; the frame ends at the buffer's limit.
	 */
	public byte[] getRequestArray() {
		return outputDataBuffer.array();
	}

	public void addChar(byte val) {
		outputDataBuffer.put(dtChar);
		outputDataBuffer.put(val);
	}
	public void addInt(int val) {
		outputDataBuffer.put(dtInt);
		outputDataBuffer.putInt(val);
	}
	public void addLong(long val) {
		outputDataBuffer.put(dtLong);
		outputDataBuffer.putLong(val);
	}
	public void addFloat(float val) {
		outputDataBuffer.put(dtFloat);
		outputDataBuffer.putFloat(val);
	}
	/**
	 * Layout: tag, a 4-byte byte count, the bytes in the platform default charset, then a zero
	 * byte not included in the count.
	 */
	public void addString(String s) {
		byte[] tempS = s.getBytes();
		outputDataBuffer.put(dtString);
		outputDataBuffer.putInt(tempS.length);
		outputDataBuffer.put(tempS);
		outputDataBuffer.put((byte) 0);
	}
	public void addString(byte[] s) {
		outputDataBuffer.put(dtString);
		outputDataBuffer.putInt(s.length);
		outputDataBuffer.put(s);
		outputDataBuffer.put((byte) 0);
	}
	/**
	 * Each get* consumes the tag byte. On a mismatch it returns 0 and the value bytes are not
	 * skipped.
	 */
	public byte getChar() {
		if (inputDataBuffer.get() == dtChar) return inputDataBuffer.get();
		return 0;
	}
	public int getInt() {
		if (inputDataBuffer.get() == dtInt)
			return inputDataBuffer.getInt();
		return 0;

	}
	public float getFloat() {
		if (inputDataBuffer.get() == dtFloat) {
			float f = inputDataBuffer.getFloat();
			Log.i(TAG, "*** float: " + f);
			return f;
		}
		return 0;
	}

	/**
	 * Returns null for a wrong tag, a count of 0 or less, or a count that leaves no room for the
	 * trailing zero. Otherwise it consumes count + 1 bytes and decodes count of them, enlarging
	 * the 255-byte scratch array when needed.
	 */
	public String getString(){
		byte[] buf = new byte[255];

		if(inputDataBuffer.get() == dtString)
		{
			if( (len = inputDataBuffer.getInt()) > 0) {
				if (len >= inputDataBuffer.remaining()) {
					Log.i(TAG, "*** string: len exceeds data = " + Integer.toString(len));
					return null;
				}
				if (len + 1 > buf.length) {
					buf = new byte[len + 1];
				}
				Log.i(TAG, "*** string: buf position = " + inputDataBuffer.position());
				Log.i(TAG, "*** string: len = " + Integer.toString(len));
				inputDataBuffer.get(buf, 0, len + 1);

				String s = new String(buf, 0, len);
				Log.i(TAG, "*** string: s = " + s);
				return s;
			}
		}
		return null;
	}

	/**
	 * Reads one frame from the stream into inputDataBuffer and checks its CRC. End of stream, an
	 * I/O error, a bad header, an oversized length or a CRC mismatch each return false. On success
	 * the buffer sits just past the header, ready for get* calls.
	 */
	public boolean readAnswer(InputStream instream){
		((Buffer) inputDataBuffer).clear();
		int data;
		byte[] header = new byte[3];
		
		int bodyLength;

		Log.i(TAG, "--- read header");
		try {
			if((data = instream.read()) != -1)
				header[0] = (byte) data;
			else {
				Log.i(TAG, "*** header not read 'cause end of the stream has been\n     * reached");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if(header[0] != (byte)'H') {
			Log.i(TAG, "*** bad header: " + Byte.toString(header[0]));
			return false;
		}

		Log.i(TAG, "--- read length");
		try {
			// A stream may give the two bytes in two reads.
			for(int n = 1; n < 3; n += data)
				if((data = instream.read(header, n, 3 - n)) == -1) {
					Log.i(TAG, "*** length not read 'cause end of the stream has been\n     * reached");
					return false;
				}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Length bytes 0x05, 0x01 give 5 + 256 = 261.
		bodyLength = ((header[1]&0xFF) | (header[2]&0xFF)<<8);
		// The 5 covers the 3 header bytes and 2 CRC bytes stored alongside the body.
		if(bodyLength + 5 > inputDataBuffer.remaining()) {
			Log.i(TAG, "*** length exceeds buffer: " + Integer.toString(bodyLength));
			return false;
		}
		
		byte[] body = new byte[bodyLength+2];
		
		Log.i(TAG, "--- read body");
		try {
			// A stream gives the body in as many chunks as it came in, so reading goes on until
			// all of it is in.
			for(int n = 0; n < body.length; n += data)
				if((data = instream.read(body, n, body.length - n)) == -1) {
					Log.i(TAG, "*** body not read 'cause end of the stream has been\n     * reached");
					return false;
				}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		for(int i=0;i<3;i++)
			inputDataBuffer.put(header[i]);
		
		resetCheckSum();
		for(int i=0;i<bodyLength;i++)
		{
			inputDataBuffer.put(body[i]);
			calcCheckSum(body[i]);
		}
		// The CRC follows the body low byte first and is compared with the sum over the body
		// alone.
		int receivedCheckSum = ((body[bodyLength])&0xFF)|(((body[bodyLength+1])<<8)&0xFF00);
		inputDataBuffer.put(body[bodyLength]);
		inputDataBuffer.put(body[bodyLength+1]);

		if(receivedCheckSum != tempCheckSum) {
			Log.i(TAG, "*** checksum FAIL");
			return false;
		}

		((Buffer) inputDataBuffer).rewind();
		// Skipping the 3 header bytes leaves the buffer at the first body value.
		inputDataBuffer.get();
		inputDataBuffer.getShort();
		Log.i(TAG, "*** read OK");
		return true;
	}

	/**
	 * Checks a frame already written into inputDataBuffer, whose position must lie past the frame;
	 * position 0 means nothing was written. It checks header, length and CRC like the stream form
	 * and leaves the buffer at the body.
	 */
	public boolean readAnswer(){
		if(inputDataBuffer.position() == 0) {
			Log.i(TAG, "*** no data");
			return false;
		}

		((Buffer) inputDataBuffer).rewind();
		if(inputDataBuffer.get()!=(byte)'H'){
			Log.i(TAG, "*** missing header");
			return false;
		}	// all other fields - dont matter

		int recLength = (inputDataBuffer.get()&0xFF) | (inputDataBuffer.get()&0xFF)<<8;
		if(recLength + 2 > inputDataBuffer.remaining()) {
			Log.i(TAG, "*** length exceeds buffer");
			return false;
		}

		resetCheckSum();
		for(int i=0;i<recLength;i++)
			calcCheckSum(inputDataBuffer.get());

		if( ((inputDataBuffer.get()&0xFF) |  (inputDataBuffer.get()<<8)&0xFF00) != tempCheckSum) {
			Log.i(TAG, "*** checksum FAIL");
			return false;
		}

		((Buffer) inputDataBuffer).rewind();
		inputDataBuffer.get();
		inputDataBuffer.getShort();
		Log.i(TAG, "*** read OK");
		return true;
	}

	public void reset(ByteBuffer in_) {
		inputDataBuffer = in_;
		inputDataBuffer.order(ByteOrder.nativeOrder());
	}

	/**
	 * Validates a frame in in's backing array starting at index 0, whatever in's position. Only
	 * the body is copied into inputDataBuffer, which is then flipped, so reads start at the first
	 * body byte with no header to skip.
	 */
	public boolean checkData(ByteBuffer in){

		int pos = in.position();
		byte[] rec = in.array();

		if(rec.length < 5 || rec[0]!=(byte)'H') {
			return false;
		}

		int recLength = (rec[1]&0xFF) | (rec[2]&0xFF)<<8;
		if(rec.length < recLength + 5 || inputDataBuffer.capacity() < recLength) {
			return false;
		}
		int receivedCheckSum = ((rec[3+recLength])&0xFF)|(((rec[3+recLength+1])<<8)&0xFF00);

		((Buffer) inputDataBuffer).clear();
		resetCheckSum();

		Log.i(TAG, "*** check dataIn: ");
		for(int i=0;i<recLength;i++) {
			calcCheckSum(rec[3+i]);
			inputDataBuffer.put(rec[3+i]);
		}
		Log.i(TAG, "\n - checksum = "+Integer.toHexString(tempCheckSum)+", dataIn checksum = "+Integer.toHexString(receivedCheckSum));
		if(tempCheckSum != receivedCheckSum){
			Log.i(TAG, "--- checksum error!");
			return false;
		}
		len = recLength;
		((Buffer) inputDataBuffer).flip();
		return true;
	}

	/**
	 * Wraps the bytes before inputDataBuffer's position into a frame in outStream, flips it and
	 * returns the frame size, pos + 5; position 4 gives a 9-byte frame.
	 */
	public int getData(ByteBuffer outStream) {
		int pos = inputDataBuffer.position();
		byte[] buf = inputDataBuffer.array();

		outStream.order(ByteOrder.nativeOrder());

		outStream.put((byte)'H');
		outStream.putShort((short)pos);

		resetCheckSum();
		for(int i=0; i<pos; i++) {
			calcCheckSum(buf[i]);
			outStream.put(buf[i]);

		}
		Log.i(TAG, "---");
		outStream.putShort((short) (tempCheckSum & 0xFFFF));
		Log.i(TAG, Integer.toHexString(tempCheckSum));
		int ret=outStream.position();
		((Buffer) outStream).flip();

		return ret;
	}
}
