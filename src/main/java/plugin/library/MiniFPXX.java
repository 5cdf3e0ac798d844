package plugin.library;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.Set;
import java.util.UUID;

public class MiniFPXX {
	
	private static final String TAG = "LOGGED:::MiniFPXXX";
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public static final byte   ACK0 = 0x06;     // command comleted successfully
	public static final byte   NAC0 = 0x15;     // command failed
	public static final byte   NAC1 = 0x04;     // automatic command procesing disabled. Use diagnistics mode to enable
	public static final byte   REP = 0x05;      // also ACK0, collect data using next command and terminate session.
	public static final byte   NEXT = 0x0C;     // next data frame of multiframe report
	public static final byte   ACK1 = 0x16;     // command completed successfully, continue receiving reply frames
	public static final byte   CAN = 0x18;      // program terminatiob on PC side
	public static final byte   REQ = 0x1B;      // request for ECR operation
	public static final byte   ACK2 = 0x1D;     // command completed successfully, additional REQ from ECR is needed
	
	// общие ошибки

	public static final byte  __HOST_DATA_ERROR__ = (byte)0x82;    // "Ошибка в переданных данных"
	/**
	 * Codes of 0x80 and up need the (byte) cast and read back negative, e.g. 0x81 is -127.
	 */
	public static final byte  __RTC_FAIL__ = (byte)0x81;    // "Следствие неисправности микросхемы времени реального времени"
    public static final byte  __FISCAL_MEM_WRITE_ERROR__ = (byte) 0x80;    // "Ошибка записи в фискальную память"

    // item & receipt operation errors

    public static final byte  __FLASH_READ_ERROR__ = 0x50;  // Flash RAM data read error
    public static final byte  __MFC_NUM_INVALID__ = 0x51;   // Флаш-номер белок не в главной таблице MFC
    public static final byte  __FLASH_WRITE_ERROR__ = 0x52; // Flash write error

    public static final byte  __GOOD_UNABLE_TO_DELETE__ = 0x53;    // It is impossible to delete this item because of impossibility of deleting some additional information (e.g. photo, bar code)

    public static final byte  __FM_NO_DATA__ = 0x55;            // Fiscal media don't contain data for the specified range(Z)
    public static final byte  __ADM_INV_PWD__ = 0x57;           // Incorrect administration password
    public static final byte  __TAX_INS_INV_PWD__ = 0x56;       // Incorrect tax number insertion password
    public static final byte  __OP_INV_PWD__ = 0x58;            // Incorrect cashier password

    public static final byte  __GDB_IS_SET__ = 0x41;            // Fiscal database data is requested. Request sent to host
    public static final byte  __GDB_IS_NOT_SET__ = 0x42;        // Fiscal database data for the specified line isn't present on host
    public static final byte  __NO_SPACE_IN_REKL__ = 0x40;      // There is not enough space in RAM advertising messages buffer
    public static final byte  __ECR_IS_BUSY__ = 0x43;           // Nonrefundable error occurred. Previous operation terminated with fatal error and recovery operation has been performed. Check the status and repeat the sale, if necessary.
    public static final byte  __JRNL_IS_NOT_CLEARED__ = 0x44;   // Journal memory is shere filled
    public static final byte  __INVALID_PWD_ERROR__ = 0x45;     // Invalid password input
    public static final byte  __GDB_SET_INVALID__ = 0x46;       // Fiscal database line data is invalid
    public static final byte  __PRICE_PRESENT__ = 0x47;         // Goods price present
    public static final byte  __CANCEL_DISABLED__ = 0x48;       // Cancelation operations are disabled (КЛ0=1)
    public static final byte  __GOOD_IS_SALE_DISABLED__ = 0x49; // Disabled sale of this item (БСО=1)
    public static final byte  __GOODS_IS_NOT_DIVIDABLE__ = 0x28; // Goods is not dividable
    public static final byte  __CLIENT_CARD_NOT_VALID__  = 0x33;   // The specified retail chain’s partner card number is not valid (NAN=1)

    public static final byte  __NO_SPACE_IN_EKL__ = 0x38;   // Not enough storage capacity on KLE For transaction with this number You are trying to sale goods consignment which is absent on KLE,
                                                            //    You are trying to add position of the goods to the receipt which is absent on KLE

    public static final byte  __CRASH_OUT_MEM_IS_FULL__ = 0x31; // Crash out journal memory is full. Report for the specified printing installation number can be lost.
    /**
     * Equal in value to NAC0, so a switch on one byte cannot hold both as case labels.
     */
    public static final byte  __PAYMASTER_ERROR__ = (byte) 0x15;           // Payment terminal error
    public static final byte  __CMB_PAYMENT_DISABLED__ = 0x35;  // Payment combination prohibited at the table record 5090 with the different parameters UCWP and NCP
    public static final byte  __NO_EXCHANGE__ = 0x34;           // Point of service does not exchange with the processing center
    public static final byte  __INVALID_PAYMASTER__ = 0x36;     // Payment terminal is not registered
    public static final byte  __NOT_ENOUGH_ROOM__ = 0x37;       // No place for the item; tax number; text for payment purpose on payment terminal (if present and DLDOP = 0)
    public static final byte  __NO_SPACE_IN_GDB__ = 0x39;       // There is not enough space in database

    public static final byte  __DLD_OP_EXIST__ = 0x32;          // Attempt to print a receipt with Code of Payment Used

    public static final byte  __OVERFLOW_CHECK_SUM__ = 0x13;    // One item amount or the sum of all items (total or cash) exceeds admissible range (+/-999 ,999,999.99). No payment for the realized
                                                                //    goods has not been made. Check the amount for this operation and continue the realization
    public static final byte  __NEGATIVE_SUM__ = 0x16;          // The command requires positive amount. Zero present...
    public static final byte  __SHIFT_TIME_EXPIRED__ = 0x18;    // Shift time has expired. Payment and X reporting operations are disabled.
    public static final byte  __INVALID_PAYMENT_TYPE__ = 0x19;  // Invalid payment type
    public static final byte  __FISCAL_MEM_IS_FULL__ = 0x30;    // Fiscal memory is full. No data can be recorded.
    public static final byte  __FISCAL_MEM_IS_NEAR_FULL__ = 0x29;   // Fiscal memory is near full. It is necessary to prepare to change/issue a fiscal (technical) modul.
    public static final byte  __Z1_NEEDED__ = 0x11;             // Ne mojno vumpolnit komandu. Skkochennue dahhue v kus.

    public static final byte __GOOD_QTY_IS_NEGATIVE__ = 0x17;      // This quantity of positions cannot be added, as the quantity of positions in the receipt must be equal to or more than 0 (zero)
    public static final byte __INPUT_ERROR__ = 0x10;             //    1) As an item name less than 4 symbols is passed; 2) When passing the 'Сторнировать' parameter incorrect value is set; 3) In payment type is set to "по %", and a markup / discount value is set exactly -100 

    // common errors

    public static final byte  __MR_DISABLE__ = 0x12;             // Abort session manually
    public static final byte  __DISABLED_COMMAND__ = 0x14;             // 1) Attempt to set online mode without fiscal modul;
                                                                 //    2) Attempt to pas a registration request in offline mode;
                                                                 //    3) Negative sum;
                                                                 //    4) No start tag;
                                                                 //    5) Attempt to send a command to third-party peripheral device (not connected);
                                                                 //    6) MFC is under control

    public static final byte  __BAD_PRICE__ = 0x20;
    public static final byte  __INV_PARAMETER__ = 0x21;          // Invalid parameter value
    public static final byte  __GOOD_IN_CHECK__ = 0x22;
    public static final byte  __GOOD_IS_INVALID__ = 0x23;
    public static final byte  __INVALID_BARCODE__ = 0x24;
    public static final byte  __INVALID_CODE__ = 0x27;

    // Fatal errors

    public static final byte  __NO_PAPER__ = (byte) 0x97;           // No paper in a printer
    public static final byte  __SERVICE_DATE_EXPIRED__ = 0x79;   // Service date expired
	
	public BluetoothSocket mBluetoothSocket;
	public BluetoothDevice mBluetoothDevice;
	public Context mContext = null;
	public Set<BluetoothDevice> pairedDevices;
	
	/**
	 * Reply state: reset by sendBurst, set by ReadThread through onDataReceived or by the timeout
	 * paths, and polled by receiveBurst, which clears isRequestSent once it has its answer.
	 */
	volatile boolean lastCommandError = false;
	String lastCommandErrorText = "";
	volatile boolean isRequestSent = false;
	volatile boolean isFinalReplyReceived = false;
	volatile boolean isReplyReceived = false;
	boolean mWaitOnReturn = false;
	int T1 = 0;
	int T0 = 0;

	private ReadThread mReadThread = null;
	private InputStream mInputStream = null;
	protected OutputStream mOutputStream = null;
	private CheckIOThread mCheckIOThread = null;
	long mLastTimeReadInputStreamStart = 0;
	long mLastTimeRequestSent = 0;
	
	protected String mPath = "";
	protected int mBaudrate = 0;
	/**
	 * Timeout in milliseconds, shared by onDataAbsence and CheckIOThread.
	 */
	long mTimeOut = 9000;
	byte[] burstWithReply;
	
	/**
	 * Takes the first bonded device whose name starts with "MINI-FP". Returns false when there is
	 * none, it is not bonded or it does not connect. Throws when there is no adapter or it is
	 * disabled.
	 */
	public boolean connectBT() throws Exception
	{
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();     
		
		if (mBluetoothAdapter == null) {
			throw new Exception("No bluetooth adapter found.");			
        }

		if (!mBluetoothAdapter.isEnabled()) {
			// Bluetooth adapter isn't enabled
			throw new Exception("Bluetooth adapter is not enabled.");
        }
		
		pairedDevices = mBluetoothAdapter.getBondedDevices();
		
	    mBluetoothDevice = null;
	    if (pairedDevices.size() > 0) {
	    for (BluetoothDevice device : pairedDevices) {
	        String deviceName = device.getName(); // get the name
	        if (deviceName != null && deviceName.startsWith("MINI-FP")) {    // the name of bluetooth obtained
	            mBluetoothDevice = device;                        // remember the matching device
	            break;
	        }
	    }
	    }

	    if (mBluetoothDevice == null) {
	    	return false;
	    } else {
	    	 if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED ) {
	   		  return false;
	   	    }
	    	 String address = mBluetoothDevice.getAddress();
	    	 if (BluetoothAdapter.checkBluetoothAddress(address)) {
	    		 
	    		 mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
	    		 if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED ) {
	    			  return false;
	    		 }
	    	 
	    	 // The standard Serial Port Profile UUID, used only by the fallback socket below.
	    	 UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	    	 
	    	 // An ongoing discovery scan slows an RFCOMM connect, so it is stopped first.
	    	 mBluetoothAdapter.cancelDiscovery();
	    	 
	    	 // Any socket from an earlier connect is closed first so it is not left open.
	    	 if (this.mBluetoothSocket != null) {
	    		 try {
	    		  this.mBluetoothSocket.close();
	    		 }  catch (IOException e) {
	    		 }
	    		 this.mBluetoothSocket = null;
	    	 }
	    	 
	    	 if (this.mBluetoothSocket == null)
	    	   try {
	    		   // The hidden createRfcommSocket method is tried on channel 1. Any failure
	    		   // leaves the socket null so the UUID-based insecure socket is tried next.
	    		   Method m = mBluetoothDevice.getClass().getMethod(
	    	    			        "createRfcommSocket", new Class[] { int.class });

	    	    	    	this.mBluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, 1);
	    	   } catch (Exception e) {
	    		   this.mBluetoothSocket = null;
	    	   }
	    	 
	    	 
	    	 if (this.mBluetoothSocket == null)
	    	   try {
	    		   this.mBluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
	    		 } catch (Exception e) {
	    			 this.mBluetoothSocket = null;
	    		 }
	    	 
	    	 if (this.mBluetoothSocket == null) return false;
	    	 
	    		 try {
	    			 this.mBluetoothSocket.connect();
	    		 } catch (IOException e) {
	    			 // Out of range or refused: not connected. closePort closes the socket.
	    			 return false;
	    		 }
	    	 
	    		 if (mBluetoothSocket != null) {
	   	    	  try {
	   	   	   		mInputStream = mBluetoothSocket.getInputStream();
	   	   	   		mOutputStream = mBluetoothSocket.getOutputStream();
	   	   	   		
	   	    	  } catch (IOException e) {
	   	    		  return false;
	   	    	  }      	 
	   	      }
	    		 
	    		 return true;
	    	 } else {
	    	    return false;
	    	 }
	   }
	}
	
	public void testReadSerialInput() {
		byte[] buffer = new byte[64];
		try {
			mOutputStream.write(buffer);
			mLastTimeReadInputStreamStart = System.currentTimeMillis();
			mInputStream.read(buffer);
			  mLastTimeReadInputStreamStart = 0;
			  } catch (IOException e) {
				  return;
			  }
	}
	
	protected void onDataTimeOut() {
		 lastCommandError = true;
		 isRequestSent = false;
		 isFinalReplyReceived= false;
		 isReplyReceived = false;
		 mLastTimeRequestSent = 0;
	
	}
	
	/**
	 * A timeout applies only while a request is outstanding and read returned no data.
	 */
	protected void onDataAbsence() {
		 if (!isRequestSent) return;
		 long l = System.currentTimeMillis();
		 l = l - mLastTimeRequestSent;
		 if (l > mTimeOut) {
			 onDataTimeOut();
		 } else return;
		
	}
	
	/**
	 * Dispatch uses only the first byte of whatever one read returned, at most 64 bytes. Frame
	 * types other than the five below are ignored.
	 */
	protected void onDataReceived(final byte[] buffer, final int size) {
		
		switch (buffer[0]) {
		 // ACK0 is the final reply. Its frame is kept and its CRC decides lastCommandError.
		 case(ACK0): { 
			  System.arraycopy(buffer, 0, burstWithReply = new byte [size], 0, size);
			  lastCommandError = !checkBurst(burstWithReply);
			  isReplyReceived = true;
			  isFinalReplyReceived = true;
			  return;
		 }
		 // ACK1 means more frames follow. It ends receiveBurst only for commands sent without
		 // WaitOnReturn.
		 case(ACK1): {
			 isReplyReceived = true;
			 return;
		 }
		 // ACK2 keeps the frame and checks its CRC but is not final, so a waiting receiveBurst
		 // keeps going.
		 case(ACK2): {
			 System.arraycopy(buffer, 0, burstWithReply = new byte [size], 0, size);
			  lastCommandError = !checkBurst(burstWithReply);
			 isReplyReceived = true;
			 return;
		 }
		 case(NAC0) : {
			  lastCommandError = true;
			  return;
		 }
		 case (NAC1) : {
			 lastCommandError = true;
			 return;
		 }
		}
	}
	
	public static String bytesToHex(byte[] bytes) {
	    return bytesToHex(bytes, bytes.length);
	}
	/**
	 * size must not exceed bytes.length. Each byte becomes three characters, e.g. {0x0A, 0xFF}
	 * gives "#0A#FF".
	 */
	public static String bytesToHex(byte[] bytes, int size) {
	    char[] hexChars = new char[size * 3];
	    for ( int j = 0; j < size; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 3 + 0] = '#';
	        hexChars[j * 3 + 1] = hexArray[v >>> 4];
	        hexChars[j * 3 + 2] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Nibble-at-a-time CRC-16/KERMIT starting from 0. Each byte is fed low nibble first, then high
	 * nibble, and 0x1081 is the reflected-polynomial step for one nibble. The result always fits
	 * in 16 bits, since 15 * 0x1081 = 0xF78F. Example: the single byte 0x01 gives 0x1081 after the
	 * low nibble and 0x1189 after the high nibble.
	 */
	static int calculateCrcCcittKermit(byte[] buffer) {
        int crc, tmp;

        crc = 0;
        for( int i = 0; i < buffer.length ; i++ )
        {
            // The 0xF mask drops the sign extension of a negative Java byte, so bytes 0x80 to 0xFF
            // are hashed as unsigned.
            tmp = (crc ^ buffer[i]) & 0xF;
            crc = (crc >> 4) ^ (tmp * 0x1081);

            tmp = ((buffer[i] >> 4) ^ crc) & 0xF;
            crc = (crc >> 4) ^ tmp * 0x1081;
        }
        return crc;
    }	
	
	public byte[] getBurst(byte cmd, byte[] commandString) {
		byte[] extraFrame = new byte[0];
		return getBurst(cmd, commandString, extraFrame);
	}
	
	public byte[] getBurst(byte cmd, String command) {
		byte[] extraFrame = new byte[0];
		byte[] commandString = command.getBytes(Charset.forName("ASCII"));
		return getBurst(cmd, commandString, extraFrame);
	}
	
	public byte[] getBurst(byte cmd, String command, byte[] extraFrame) {
		byte[] commandString = command.getBytes(Charset.forName("ASCII"));
		return getBurst(cmd, commandString, extraFrame);
	}
	
	/**
	 * The last two bytes must be the CRC of everything before them, low byte first. Frames shorter
	 * than two bytes are rejected.
	 */
	public boolean checkBurst(byte[] buffer) {
		 if (buffer.length < 2) {
			 return false;
		 }
		 
		 byte[]	valid;
		 valid = new byte[buffer.length - 2];
		 System.arraycopy(buffer, 0, valid, 0, buffer.length - 2);
		 int crc = calculateCrcCcittKermit(valid);
		 byte crc1 = (byte)(crc & 0x00FF);
		 byte crc2 = (byte)((crc & 0xFF00) >>> 8);
		 
		 if ((buffer[buffer.length - 2] != crc1)||(buffer[buffer.length - 1] != crc2)) return false;
		 return true;
	}
	
	/**
	 * Frame layout: cmd, length, status 0, two command characters, extraFrame, CRC low byte, CRC
	 * high byte. The CRC covers every byte before it, cmd included. Example: "O8" with a 1-byte
	 * extra frame makes an 8-byte frame whose length byte is 3.
	 */
	public byte[] getBurst(byte cmd, byte[] commandString, byte[] extraFrame) {
		
		byte[] buffer = new byte[1            // <ENQ>|CMD                                    - first byte
						   + 1                //     |<length>                                - second byte
		                   + 1                //     |<status>                                - third byte
		                   + commandString.length   // |<cmd num>
		                   + extraFrame.length
		                   + 2                //     |<crc>                                   - last two bytes
				   ];
		
		buffer[0] = cmd;
		int offset = 1;
		// The length counts the command characters plus extraFrame, not the header or CRC. It is
		// cut to one byte, so a 256-byte payload would be sent as length 0.
		buffer[offset] = (byte)(commandString.length + extraFrame.length);
		offset ++;
		buffer[offset] = (byte) 0;             // <status>
		offset ++;
		// Only the first two bytes of commandString are copied, so a non-empty command must be at
		// least two bytes long or this throws.
		if (commandString.length  != 0){
		  buffer[offset] = commandString[0];
		  offset++;
		  buffer[offset] = commandString[1];
		  offset++;
		}
		if (extraFrame.length > 0)
		  System.arraycopy(extraFrame, 0, buffer, offset, extraFrame.length);		
		
		byte[]	valid = new byte[buffer.length - 2];
		System.arraycopy(buffer, 0, valid, 0, buffer.length - 2);
		int crc = calculateCrcCcittKermit(valid);
		// The CRC goes on the wire low byte first; checkBurst expects the same order on replies.
		byte crc1 = (byte)(crc & 0x00FF);
		byte crc2 = (byte)((crc & 0xFF00) >>> 8);
		buffer[buffer.length - 2] = crc1;
		buffer[buffer.length - 1] = crc2;
		return buffer;
	}
	
	public void sendBurst(byte[] buf) {
		sendBurst(buf, false);
	}
	
	public void sendBurst(byte[] buf, boolean waitOnReturn) {
		// Every reply flag is cleared before writing, so state left from the previous command
		// cannot end receiveBurst early.
		lastCommandError = false;
		isReplyReceived = false;
		mWaitOnReturn = waitOnReturn;
		isFinalReplyReceived = false;
		isRequestSent = false;
		mLastTimeRequestSent = 0;
		// With no device, or when the write throws, isRequestSent stays false. receiveBurst then
		// reports an error instead of waiting.
		if (mBluetoothDevice == null) return;
		try {
			mOutputStream.write(buf);
			isRequestSent = true;
			// The timeout is measured from here, after the write has returned.
			mLastTimeRequestSent = System.currentTimeMillis();
		} catch (IOException ex) {
			return;
        } 
	}
		  
	
	/**
	 * Busy-waits with no sleep until another thread changes a flag. A final ACK0 returns the
	 * stored reply frame. An error, or any reply when not waiting on return, returns an empty
	 * array. Without a sent request it fails at once.
	 */
	public byte[] receiveBurst() {
		byte[] buffer = new byte[0];
		if (!isRequestSent) {
			lastCommandError = true;
			return buffer;
		}
		
		while (true) {
			     // Once the reply or the error is in, the request is no longer outstanding, so
			     // the watchdog leaves the idle link open.
			     if (this.isFinalReplyReceived) {isRequestSent = false; return burstWithReply;}
		    	 
		    	else if (lastCommandError) {isRequestSent = false; return buffer;}
				
				else if (!mWaitOnReturn) {
					if (this.isReplyReceived) {isRequestSent = false; return buffer;}
				}
				
				if (mBluetoothDevice == null) {
					mInputStream = null;
				}
		}
	 }
	
	private void DisplayError(CharSequence message)
    {
	    DisplayError(message, "Error");
    }
	
	private void DisplayError(CharSequence message, CharSequence title)
    {
            // Without a Context no dialog can be built, so the error is dropped.
            if (mContext == null) return;
            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setTitle(title);
            b.setMessage(message);
            b.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
            });
            b.show();
    }

    private void DisplayError(int resourceId)
    {
	    DisplayError(resourceId, "Error");
    }
    
    private void DisplayError(int resourceId, CharSequence title)
    {
            if (mContext == null) return;
            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setTitle(title);
            b.setMessage(resourceId);
            b.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
            });
            b.show();
    }
    
    
    /**
     * Exceptions from connectBT, such as no adapter or adapter off, reach the last catch, which
     * shows a dialog only when mContext is set. Like a printer not found or not connected, they
     * make it return false.
     */
    public boolean openPort() {
    	try {
    		if (!connectBT()) return false;
    		mReadThread = new ReadThread();
    		mReadThread.start();
    		mCheckIOThread = new CheckIOThread();
    		mCheckIOThread.start();
        } catch (SecurityException e) {
    		 DisplayError("You do not have read/write permission to the serial port. " + e.toString());
    		return false;
        } catch (IOException e) {
        	String info = mPath + ":" + mBaudrate;
                if (mContext != null) {
                	DisplayError("The serial port can not be opened for an unknown reason. " + e.toString(), "Error" + info);
                	return false;
                }
        } catch (InvalidParameterException e) {
    		DisplayError("Please configure your serial port first. " + e.toString());
    		return false;
        } catch (Exception e) {
        	DisplayError(e.toString());
        	return false;
        } 
    	return true;
    }
    
    public boolean openPort(String aPath, int aBaudrate) {
    	mPath = aPath;
    	mBaudrate = aBaudrate;
    	return openPort();
    }
    
    /**
     * Threads are interrupted before the streams and socket close. Closing the socket is what
     * frees a ReadThread blocked in read. A null device afterwards makes sendBurst do nothing
     * until the next connect.
     */
    public void closePort() {
    		if (mReadThread != null)
    			mReadThread.interrupt();
    		
    		if (mCheckIOThread != null)
    			mCheckIOThread.interrupt();
    		
    		if (mInputStream != null) {
    			try {
   	   	    	      mInputStream.close();
   	   	    	  } catch (IOException e) {
   	   	    	 }
    			mInputStream = null;
    		}
    		
    		if (mOutputStream != null) {
    			try {
  	   	   	    	      mOutputStream.close();
  	   	   	    	  } catch (IOException e) {
  	   	   	    	 }
    		    mOutputStream = null;
    		}
    		
    		
    		if (this.mBluetoothSocket != null) 
    		try {
    	    		  this.mBluetoothSocket.close();
    	    	 }  catch (IOException e) {
     	    	 }
    		  mBluetoothSocket = null;
    		   
    		
    		   if (mBluetoothDevice != null) {  		 
       		 mBluetoothDevice = null;
    		}
    }
    
    
    /* mini-FP start */
    
    public void cutPaper() {
		sendBurst(getBurst(REQ,"PT"));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
}
    
    /**
     * Same frame as executeZReport except the first payload byte: 0 here, 1 there.
     */
    public void executeXReport() {
		byte[] commandString = new byte[5];
		commandString[0] = 0;
		commandString[1] = '!';
		commandString[2] = '0';
		sendBurst(getBurst(REQ,"OC", commandString));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
}
    
    public void executeZReport() {
		byte[] commandString = new byte[5];
		commandString[0] = 1;
		commandString[1] = '!';
		commandString[2] = '0';
		sendBurst(getBurst(REQ,"OC", commandString));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;    
}
    
    public void cashierRegistration() {
    	byte[] commandString = new byte[5];
    	commandString[0] = 1;
		sendBurst(getBurst(REQ,"OB", commandString));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;    
}
    
    public void cancelReceipt() {
		sendBurst(getBurst(REQ,"O4"));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
}
    
    public void openReceipt() {
    	openReceipt(false);
    }
    
    public void openReceipt(boolean refund) {
    	byte[] commandString = new byte[1];
    	if (refund) {commandString[0] = 1;} else {
    		commandString[0] = 0;
    	}
    	
		// Waits for the final ACK0, not just the first reply.
		sendBurst(getBurst(REQ,"O8", commandString), true);
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
}
    
    
    public void addPlu(int PLU, String aName, byte aTaxIndex) {
    	// Flags here give 0x28 (dividable and avoide set), department 1, price 0.
    	addPlu(PLU, aTaxIndex, (byte)1, (byte)0, (byte)1, (byte)0, (byte)1, 0, 0, aName, 0);
    }
    
    public void addPlu(int PLU, String aName, byte aTaxIndex, boolean aDividable) {
    	byte BDividable;
    	if (aDividable) {
    	  BDividable = (byte)1;
    	} else {
    		BDividable = (byte)0;
    	}
    	
    	addPlu(PLU, aTaxIndex, BDividable, (byte)0, (byte)1, (byte)0, (byte)1, 0, 0, aName, 0);
    }
    
     /**
      * 70-byte record. Bytes 0-3 hold the PLU, byte 4 the flags (bit 3 dividable, bit 4 aBAN, bit
      * 5 avoide, bit 6 aMulSale), byte 5 the department, 6-9 the price, 10-17 aBarcdKL, 18-65 the
      * name and 66-69 aMulBarcdKL. Numbers are little-endian. Example: PLU 1 is written as 01 00
      * 00 00.
      */
     public void addPlu(int PLU, byte aTaxIndex, byte aDividable, byte aBAN, byte avoide, byte aMulSale,
    		 				  byte aDepartNo, int aPrice, long aBarcdKL, String aName, int aMulBarcdKL) {
    	
    	byte[] commandString = new byte[70];   	  
    	   	
    	byte[] buffer = new byte[4];

        ByteBuffer bb = ByteBuffer.allocate (4);
        bb.order (ByteOrder.LITTLE_ENDIAN);
        bb.putInt (PLU);

        buffer = bb.array();
        System.arraycopy(buffer, 0, commandString, 0, 4);
       
    	commandString[4] = (byte)((((aBAN & 0x1) << 4)|((avoide & 0x1) << 5)|((aMulSale & 0x1) << 6)|((aDividable & 0x1) << 3)));
    
        ByteBuffer bb1 = ByteBuffer.allocate (1);
        bb1.order (ByteOrder.LITTLE_ENDIAN);
        bb1.put(aDepartNo); 
        
        buffer = bb1.array();
        System.arraycopy(buffer, 0, commandString, 5, 1);
        
        ByteBuffer bb2 = ByteBuffer.allocate (4);
        bb2.order (ByteOrder.LITTLE_ENDIAN);
        bb2.putInt (aPrice);

        buffer = bb2.array();
        System.arraycopy(buffer, 0, commandString, 6, 4);
        
        ByteBuffer b8 = ByteBuffer.allocate (8);
        b8.order (ByteOrder.LITTLE_ENDIAN);
        b8.putLong (aBarcdKL);

        buffer = b8.array();
        System.arraycopy(buffer, 0, commandString, 10, 8);

        byte[] sArr;
        // CP1251 uses one byte per character, so 48 characters fill the 48-byte name field
        // exactly. Shorter names are padded with zero bytes.
        if (aName.length() > 48) {
        	sArr = aName.subSequence(0, 48).toString().getBytes(Charset.forName("CP1251"));
        } else
        sArr = aName.getBytes(Charset.forName("CP1251"));
        
        System.arraycopy(sArr, 0, commandString, 18, sArr.length);
        
        ByteBuffer bb3 = ByteBuffer.allocate (4);
        bb3.order (ByteOrder.LITTLE_ENDIAN);
        bb3.putInt (aMulBarcdKL);

        buffer = bb3.array();
        System.arraycopy(buffer, 0, commandString, 66, 4);
      
        sendBurst(getBurst(REQ,"30", commandString),true);
		byte[] buffer2 = receiveBurst();
		if (buffer2.length == 0)
		       return;
    }
    
    /* sale PLU */
    
    public void salePlu(int PLUNumber, int quantity, int price) {
    	// keep position, sale by PLU, forced price
    	salePlu((byte) 0, (byte) 0, (byte) 1, quantity, PLUNumber, price);
    }
    
    /**
     * Payload: flag byte (bit 0 aAutoPosition, bit 1 aByBarcode, bit 2 aByCap), 4-byte quantity,
     * then a 4-byte PLU or an 8-byte barcode, then a 4-byte price only when aByCap is non-zero.
     * Example: salePlu(5, 1000, 250) sends 04 | E8 03 00 00 | 05 00 00 00 | FA 00 00 00.
     */
    public void salePlu(byte aAutoPosition, byte aByBarcode, byte aByCap, int aQuantity, long PLU, int aPrice) {
    	  
            // aAutoPosition: 0 - не снимать, 1-снимать
            // aByBarcode:    0 - продажа по PLU
            // aByCap:        1 - принудительная цена, 0 - из справочника
    	
    	byte[] buffer5;
        ByteBuffer b85;
     
    	int aPLU_additional_size;
    	byte[] bFinalArray;
    	// Pass 0 or 1. Field sizes test for zero, while the flag byte keeps only bit 0.
    	int aByCap_additional_size = (aByCap == 0) ? 0:4;

    	aPLU_additional_size = (aByBarcode == 0 ? 4:8);
    
        bFinalArray = new byte[1 +  4 + aPLU_additional_size + aByCap_additional_size];
        buffer5 = new byte[4];
        int ind = 0;
    	bFinalArray[ind] = (byte)((aAutoPosition & 0x1)|((aByBarcode & 0x1) << 1)|((aByCap & 0x1) << 2));
        ind = ind +1;

        b85 = ByteBuffer.allocate (4);
        b85.order (ByteOrder.LITTLE_ENDIAN);
        b85.putInt (aQuantity);
        buffer5 = b85.array();
        System.arraycopy(buffer5, 0, bFinalArray, ind, 4);
        ind = ind + 4;
    	
        b85 = ByteBuffer.allocate (aPLU_additional_size);
        b85.order (ByteOrder.LITTLE_ENDIAN);
    	
        if (aPLU_additional_size == 4) {
        b85.putInt ((int)PLU);
        buffer5 = b85.array();
        System.arraycopy(buffer5, 0, bFinalArray, ind, 4);
        ind = ind + 4;
        } else {
        b85.putLong (PLU);
        buffer5 = b85.array();
        System.arraycopy(buffer5, 0, bFinalArray, ind, 8);
        ind = ind + 8;	
        }
    	
        if (aByCap_additional_size == 4) {
        b85 = ByteBuffer.allocate (4);
        b85.order (ByteOrder.LITTLE_ENDIAN);
        b85.putInt (aPrice);
        buffer5 = b85.array();
        System.arraycopy(buffer5, 0, bFinalArray, ind, 4);
        }
    	
    	sendBurst(getBurst(REQ,"O1", bFinalArray),true);
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
    }
    
    public void printEmptyReceipt() {
    	
    	// A sale receipt closed by a type-0 payment with sum 0 and no code.
    	openReceipt();

    	pay();
    	
    }
    
    public void discountSurcharge(byte aDiffType, byte aRange, byte aSign, int aPercent) {
    	discountSurcharge(aDiffType, (byte)0, aRange, aSign, aPercent, 0);
    }
    
    public void discountSurcharge(byte aDiffType, byte aHaveDiffNumber, byte aRange, byte aSign, int aPercent, long aDiffNumber) {
    	
    	/*
    	<skidka> ::= <знак наценки> (0-скидка 1-надбавка) | <на суммы с учетом АП> (0-на сумму без АП 1-на сумму с учетом АП) | <наличие номера покупателя> (0-нет 1-да)
    	             3 следующие бита не используются | <тип операции> (0-скидка/надбавка на позицию, 1-скидка/надбавка на чек)
    	<размер наценки/скидки>::=<longint>{0x80000000..0x7FFFFFFF}
        <хэс номера покупателя>::=<longlong>{0x8000000000000000..0x7FFFFFFFFFFFFFFF}
    	 */
    	
    	byte[] commandString;
    	int bSuffixLen = aHaveDiffNumber == 1 ? 8 : 0; 
    	commandString = new byte[6 + bSuffixLen];
    	
    	// Flag byte: bit 7 sign, bit 6 range, bit 1 customer number present, bit 0 type. The value
    	// fills bytes 1-4 little-endian, byte 5 stays zero, and the optional 8-byte number fills
    	// bytes 6-13.
    	commandString[0] = (byte)(((aSign & 0x1) << 7)|((aRange & 0x1) << 6)|((aHaveDiffNumber & 0x1) << 1)|(aDiffType & 0x1));

    	byte[] buffer = new byte[4];

        ByteBuffer bb = ByteBuffer.allocate (4);
        bb.order (ByteOrder.LITTLE_ENDIAN);
        bb.putInt (aPercent);

        buffer = bb.array();
        System.arraycopy(buffer, 0, commandString, 1, 4);
    	
        if (aHaveDiffNumber == 1) {
            ByteBuffer b1 = ByteBuffer.allocate (8);
            b1.order (ByteOrder.LITTLE_ENDIAN);
            b1.putLong (aDiffNumber);

            buffer = b1.array();
            System.arraycopy(buffer, 0, commandString, 6, 8);
        } 

		sendBurst(getBurst(REQ,"O3", commandString),true);
		byte[] buffer2 = receiveBurst();
		if (buffer2.length == 0)
		       return;
    }
    
    public void pay() {
    	pay((byte)0, 0,-1);
    }
    
    public void pay(byte aType) {
    	pay(aType, 0, -1);
    }
    
    public void pay(byte aType, int aSum) {
    	pay(aType, aSum, -1);
    }
    
    public void pay(byte aType, int aSum, long aCode) {
   
    	//<Системная РРН> (0-использовать вводимую РРН <контроль связи> 1- вводить системную <РРН>) |  <вид платежа> (0- общий,1- безналичный,2- кредит, 3- клиент. банк, 4- без налог.) |
    	//Z Z Z Z | <размер суммы> ::= <longint> {0x00000000..0x7FFFFFFF} | <РРН> - байты реверсные 
    
    	byte[] commandString;
    	// An aCode of -1 means no code, giving a 6-byte payload. Any aCode of 0 or more gives 14
    	// bytes.
    	int Syst = aCode > -1 ? 1 : 0;    	
    	int bSize = 6 + 8 * Syst;
    	commandString = new byte[bSize];

    	byte[] buffer3;
        ByteBuffer b3;
    	byte[] buffer5;
        ByteBuffer b5;
        
    	// Bits 0-2 hold the payment type and bit 7 marks a code present. Example: pay(1, 5000, 42)
    	// gives 0x81, then 88 13 00 00 in bytes 1-4 and 2A 00 00 00 in bytes 7-10.
    	commandString[0] = (byte)((aType & 0x7)|((Syst & 0x1) << 7));
    	
    	if (aSum != 0) {
    	b3 = ByteBuffer.allocate (4);
        b3.order (ByteOrder.LITTLE_ENDIAN);
        b3.putInt (aSum);
        buffer3 = b3.array(); 
    	System.arraycopy(buffer3, 0, commandString, 1, 4);

    	}
    	
    	if (Syst == 1) {
        b5 = ByteBuffer.allocate (4);
        b5.order (ByteOrder.LITTLE_ENDIAN);
        // Only the low 32 bits of aCode are written. Bytes 5, 6 and 11-13 stay zero.
        b5.putInt ((int)aCode);

        buffer5 = b5.array();
        System.arraycopy(buffer5, 0, commandString, 7, 4);
    	}

		sendBurst(getBurst(REQ,"O2", commandString));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
    }
      
    public void openCashBox() {
   
		sendBurst(getBurst(REQ,"DO"));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
    }
    
    public void printReceiptCopy() {
		// Sends the same "O4" frame as cancelReceipt.
		sendBurst(getBurst(REQ,"O4"));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
   }
    
    /*
     <вноска> - 0
     <размер суммы> ::= <longint> {0x80000000..0x7FFFFFFF}
    
     <инкассация> - 1
     <комментарий> ::= <лсв комментария> | <комментарий в виде строки>
	 <лсв комментария> ::= <байт{0x01..0x38}> | <слово{0x0139..0x0150}> | <слово{0x0151}> 
	 <комментарий в виде строки>::= <строка{0x29..0xFF символа КП1251} 
			\x0D заканчивает> | <строка{0x42..0xFF}\x0D> | <строка> 
	 <тип платежа> ::= <beg_0-2:1> ("0-общий" "1-безналичный" "2-кредит" "3-клиент.банк") | <описатель нал.номера> ::= <beg4:1>(по умолч.0) |
					   <признак лсв> ::= <beg5:1>(по умолчанию 0) |r4b1 |кассовый аппарат(номер) ::=r5b1..r7b1 (0..7)|70 | тип:<inout> ::= <beg7:1> (0-вноска·1-инкассация) 
		<описатель нал.номера> ::= <количество знаков ::= <beg0-4:1> (1..19) | <маска ::= <beg5:1> (0..3) |z z z|<TIN ID((h0..h4):n5)> ::= <имя> | <pp ::= <beg3:1> | z 
	 <имя> ::= <номер> | <строка{\x0D символ закан.имени(<=19)}> 
		<номер> ::= <word{0x0153..0x0166}> | <byte{0x02..0x0F}>			
    */
    
    public void inOut(byte aType, byte aOperationType, int aSum) {
    	inOut(aType, aOperationType, aSum, "", "");
    }
    
    public void inOut(byte aType, byte aOperationType, int aSum, String aMessage) {
    	inOut(aType, aOperationType, aSum, aMessage, "");
    }
    
    public void inOut(byte aType, byte aOperationType, int aSum, String aMessage, String aTIN) {
    	byte[] commandString;
    	
    	byte[] tinBytes = new byte[0];
    	int tLen = aTIN.length(); 
    	int tinLength = 0;        // TIN bytes to copy
    	int tSize = 0;      // reserved TIN field size
        byte  tTIN = 0;
    
    	if (tLen > 0) {
    		tinBytes = aTIN.getBytes(Charset.forName("CP1251"));
    		tTIN = 0x01;
    		tSize = 19;
    		// The TIN is cut to 19 bytes. Its field always starts right after the comment field,
    		// at 6 + blSize.
    		tinLength = tinBytes.length > 19 ? 19 : tinBytes.length;
    	}
/*    	 	<описатель нал.номера> ::= <количество знаков ::= <beg0-4:1> (1..19) | <маска ::= <beg5:1> (0..3) |z z z
    	 	<тип платежа> ::= <beg_0-2:1> ("0-nal" "1-bnal" "2-credit" "3-kliebank") |<описатель нал.номера> ::= <beg4:1>(po umolch.0) |
    	 	<признак лсв> ::= <beg5:1>(по умолчанию 0) |r4b1 |кассовый аппарат(номер) ::=r5b1..r7b1 (0..7)|70 | тип:<inout> ::= <beg7:1> (0-вноска·1-инкассация) 
    	 	*/
    	byte commentSizeClass = 0x00;
    	int blSize = 0;
        byte[] commentBytes = aMessage.getBytes(Charset.forName("CP1251"));
    	
    	int stLen = aMessage.length();
    	if (stLen > 0) {
    	   //рассчитываем размер поля комментария по его длине
    	   if (commentBytes.length <= 56) {
    	    blSize = 56;
    	    commentSizeClass = 0x01;
           }
           else if (commentBytes.length <= 112) {
           blSize = 112; commentSizeClass = 0x02;
           }
           else {
           blSize = 224; commentSizeClass = 0x03;
           }
        }
    	
    	// Bytes 1-4 hold the sum and byte 5 stays zero. The comment field is 0, 56, 112 or 224
    	// bytes.
    	commandString = new byte[6 + blSize + tSize];

        byte[] buffer1;
        ByteBuffer b1;
         
        // Bits 0-2 hold aType, bit 4 marks a TIN present, bits 5-6 hold the comment size class (1
        // to 3), and bit 7 holds aOperationType. Example: a 10-character message, type 0,
        // operation 1 gives 0xA0 and a 62-byte payload.
        commandString[0] = (byte)((commentSizeClass << 5)|(tTIN << 4)|(aType & 0x7)|((aOperationType & 0x1) << 7));
        
        b1 = ByteBuffer.allocate (4);
        b1.order (ByteOrder.LITTLE_ENDIAN);
        b1.putInt (aSum);

        buffer1 = b1.array();
        System.arraycopy(buffer1, 0, commandString, 1, 4);
        
        // Any of the three sizes takes the comment; one longer than 224 bytes is cut to 224.
        if (commentSizeClass > 0) {//<байт{0x01..0x38}>
          System.arraycopy(commentBytes, 0, commandString, 6, Math.min(commentBytes.length, blSize));
        }
    	
    	if (tSize > 0) {
    	  System.arraycopy(tinBytes, 0, commandString, 6 + blSize, tinLength);
    	}
        
		sendBurst(getBurst(REQ,"O6", commandString));
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;  
    }
    
    public TableSerialNumber getSerialNumber() {
    	
    	byte[] commandString;
    	commandString = new byte[8];
    	
		sendBurst(getBurst(REQ,"04", commandString),true);
		TableSerialNumber row = new TableSerialNumber();
		byte[] buffer = receiveBurst();
		// A reply shorter than 25 bytes returns an object with default fields and a null
		// serialNumber.
		if (buffer.length < 25) return row;
		
    	// ByteBuffer.wrap keeps its default big-endian order here, unlike the little-endian fields
    	// written elsewhere.
    	row.recordNumber = ByteBuffer.wrap(buffer, 5, 4).getInt();
		row.day = buffer[9];
		row.month = buffer[10];
		// Year is byte 11 low and byte 12 high, e.g. 0x34, 0x12 gives 0x1234.
		row.year = (short)(buffer[12]<<8 | buffer[11]&0xFF);
		row.serialNumber = new String(buffer, 13, 12, Charset.forName("windows-1251")); 
		
        return row;
    }
    
    public void writeSettingsTable(int table, int record, byte[] data) {
    	
    	byte[] commandString;
    	int tSize;
        // row size of each settings table
        byte[] rowSizes = new byte[]  {
                0x20,0x18,0x04,0x18,0x01,0x04,0x04,0x01,0x22,0x1C,
                0x30,0x01,0x22,0x13,0x01,0x01,0x02,0x10,0x01,0x22,
                0x00,0x00,0x0C,0x00,0x00,0x00,0x08,0x00,0x00,0x38,
                0x01,0x00,0x00,0x04,0x01,0x01,0x01,0x00,0x01,0x01,
                0x05,0x01,0x00,0x00,0x08,0x01,0x20,0x01};

    	// Record -1 uses a one-byte data field. Otherwise the row size comes from rowSizes, whose
    	// 48 entries allow tables 0 to 47 only. Example: table 0 gives 8 + 0x20 = 40 payload
    	// bytes.
    	if (record == -1)
    		tSize = 1;
    	else
    		tSize = rowSizes[table];
    	
    	commandString = new byte[8 + tSize];
    	
        // Table and record go first as two 4-byte little-endian integers, as in
        // readSettingsTable, then the row's data.
        ByteBuffer b1 = ByteBuffer.allocate (8);
        b1.order (ByteOrder.LITTLE_ENDIAN);
        b1.putInt (table);
        b1.putInt (record);
        System.arraycopy(b1.array(), 0, commandString, 0, 8);
        System.arraycopy(data, 0, commandString, 8, data.length);
    	
		sendBurst(getBurst(REQ,"00", commandString),true);
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return;
    }
    
    public byte[] readSettingsTable(int table, int record) {
    	
    	byte[] commandString;
    	commandString = new byte[8];

        ByteBuffer b1;
        byte[] buffer1;
        b1 = ByteBuffer.allocate (4);
        b1.order (ByteOrder.LITTLE_ENDIAN);
        // Table and record are sent as two 4-byte little-endian integers.
        b1.putInt (table);
        buffer1 = b1.array();
        System.arraycopy(buffer1, 0, commandString, 0, 4);
        b1 = ByteBuffer.allocate (4);
        b1.order (ByteOrder.LITTLE_ENDIAN);
        b1.putInt (record);
        buffer1 = b1.array();
        System.arraycopy(buffer1, 0, commandString, 4, 4);
        
    	
		sendBurst(getBurst(REQ,"01", commandString),true);
		byte[] buffer = receiveBurst();
		if (buffer.length == 0)
		       return buffer;
		
		if (buffer.length < 2)
		       return new byte[0];
    	// The reply's length byte counts two bytes that are not data. Data starts at offset 5,
    	// e.g. a length of 6 yields 4 bytes from 5 to 8. A size that is negative or runs past the
    	// received bytes yields an empty array.
    	int dataSize = (byte)(buffer[1] - 2);
		if (dataSize < 0 || dataSize > buffer.length - 5)
		       return new byte[0];
		byte[] array = new byte[dataSize];
		System.arraycopy(buffer, 5, array, 0, dataSize);
        return array;
    }
    
    public void getLastReceiptNumber() {
    	
    }
    
    /* mini-FP end */
    

    
	private class TableFiscalNumber {
    	int recordNumber;
    	int idDev;
    	String taxNumber;
    	String fiscalNumber;
    	byte day;
    	byte month;
    	short year;
    	short type;
    }
    
    public class TableSerialNumber {
    	int recordNumber;
    	int idDev;
    	String serialNumber;
    	byte day;
    	byte month;
    	short year;
    }
    
    private class ReadThread extends Thread {
    	
    	@Override
    	public void run() {
    		super.run();
    		while(!isInterrupted()) {
    			int size;
    			// With no stream this thread ends after one second, so a new ReadThread is needed
    			// after reconnecting.
    			if (mInputStream == null) {
    				try {
						Thread.sleep (1000, 0);
						} catch (InterruptedException e) {
					}
					return;
    			}
    			try {
    				byte[] buffer = new byte[64];
    				// The timestamp marks a blocking read in progress for CheckIOThread. It is
    				// cleared once read returns.
    				mLastTimeReadInputStreamStart = System.currentTimeMillis();
    				size = mInputStream.read(buffer);
    				mLastTimeReadInputStreamStart = 0;
    				// read returns -1 at end of stream, and that counts as absence, so it can
    				// trigger the timeout.
    				if (size > 0) {onDataReceived(buffer, size);} else {onDataAbsence();}
    			} catch (IOException e) {
    				return;
    			}
    		}
    	}
    }
    
    /**
     * Watchdog, polling once a second. When a read is blocked and a request has gone unanswered
     * for more than mTimeOut, it closes the port. Closing unblocks the read in ReadThread, and
     * lastCommandError ends receiveBurst.
     */
    private class CheckIOThread extends Thread {
    	
    	@Override
    	public void run() {
    		super.run();
    		while(!isInterrupted()) {
    			// mLastTimeReadInputStreamStart is non-zero only while ReadThread is inside read.
    			if ((mLastTimeReadInputStreamStart > 0)&&(isRequestSent)) {
    				long l = System.currentTimeMillis();
    		 		 l = l - mLastTimeRequestSent;
    		 		 if (l > mTimeOut) {
    		 			 // we are stuck: close the port and report the error
    		 			 closePort();
    		 			 mBluetoothDevice = null;
    		 			 mLastTimeReadInputStreamStart = 0;
    		 			 if (mInputStream != null) {
    	   	   	    	      try {mInputStream.close();} catch (IOException e) {}
    	   	   	    	      mInputStream = null;
    	   	   	    	  }
    		 			 if (mOutputStream != null) {
    	   	   	    	      try {mOutputStream.close();} catch (IOException e) {}
    	   	   	    	      mOutputStream =null;
    	   	   	    	  }
    		 			lastCommandError = true;
    		 		 }
    			}
    		
    		
    			try {
					// Because of the one-second poll, a stuck read is cut off between 9 and about
					// 10 seconds after the send. closePort also interrupts this thread, so this
					// sleep throws and the watchdog ends.
					Thread.sleep (1000, 0);
					} catch (InterruptedException e) {
					return;
				}
			
    		}
    	}
   }

}
