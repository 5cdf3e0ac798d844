/*
 * Runs payment commands on a card terminal (the pospad) and relays its SPDH messages to a payment
 * gateway over HTTPS. Progress is reported through the registered status, display, receipt and
 * transaction-completed handlers. A caller registers the handlers and streams, then calls
 * initialize to open the pospad and read its id, then hands commands to executeTerminalCommand.
 * doTransaction sends pospad-only commands to doNonFinancialTransaction and the rest through
 * doFinancialTransaction and sendTxn, which pass messages between pospad and gateway until the
 * pospad gives a final answer. A transaction ends with a receipt callback and then a completion
 * callback, each fired at most once through guard flags that doTransaction clears. Per-transaction
 * state lives in instance fields, while host, store id, token and languages are static and shared
 * by every instance.
 */
package nst.terminal;

import JavaAPI.CardPresent;
import JavaAPI.EmvDataAdd;
import JavaAPI.EmvDataLookup;
import JavaAPI.HttpsPostRequest;
import JavaAPI.Receipt;
import JavaAPI.Transaction;

import android.text.TextUtils;
import android.util.Log;

import base24Msg.Base24SpdhMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import nst.pospad.Pospad;
import nst.pospad.PospadResponseHandler;
import nst.util.string.StringFormatter;

/**
 * The main API to use to interact with a terminal and the payment gateway.
 * 
 * Usage:
 *<p>
 *   1.  Create an instance of the Terminal
 *   2   Set a TerminalReceiptHandler, TerminalStatusHandler, TerminalDisplayHandler and
 *           TerminalTransactionCompletedHandler.
 *   3.  Call initialize();
 *   4   Call executeTerminalCommand(terminalCommand);  The display, status, and receipt handlers should update as events occur.
 *   5   Call close() when done with the terminal.
 *   
 *   @see TerminalReceiptHandler
 *   @see TerminalStatusHandler
 *   @see TerminalDisplayHandler
 */
public final class Terminal implements PospadResponseHandler
   {
   private static final String TAG = "nst.terminal.Terminal";

   public static final int TERM_DEBIT_PURCHASE = 0;
   public static final int TERM_CREDIT_PRE_AUTH = 1;
   public static final int TERM_CREDIT_PURCHASE = 2;
   public static final int TERM_PURCHASECORRECTION = 3;
   public static final int TERM_COMPLETION = 4;
   public static final int TERM_REFUND = 5;
   public static final int TERM_REFUNDCORRECTION = 6;
   
   private final static int TC_PURCHASE = 0;
   private final static int TC_PRE_AUTH = 1;
   private final static int TC_COMPLETION = 2;
   private final static int TC_PURCHASECORRECTION = 11;
   private final static int TC_REFUND = 4;
   private final static int TC_REFUNDCORRECTION = 12;
   private final static int TC_LOGON = 50;
   private final static int TC_BATCHCLOSE = 60;
   private final static int TC_HANDSHAKE = 95;
   private final static int TC_KEYEXCHANGE = 96;

   private final static int TC_INITIALIZATION = 90;
   
   /**
    * ASCII control characters used as separators: ETX is passed when parsing the gateway's SPDH
    * reply, FS splits safAction replies and joins empty completion fields, and code 30 before
    * "E051" inside fid 6 marks an EMV transaction.
    */
   private final static int ETX = 3;
   private final static int GS = 29;
   private final static int SF = 30;
   private final static int FS = 28;
   /**
    * One-character string holding FS; doSafAction splits on it, and since FS is not a regex
    * metacharacter the split is literal.
    */
   private static String fidStr = new String(new char[]{(char)FS});
   private static char fidChar = fidStr.charAt(0); 
   
   private static char didChar = new String(new char[]{(char)GS}).charAt(0); 
   private static String MsgSubtype = "O";
   private static int MAGREADTIMEOUT = 30;
   private static String PINENTRYTIMEOUT = "6";
   /**
    * Static, so every Terminal instance posts to the same gateway host and account; the Properties
    * constructor and the static setters overwrite them for all instances at once.
    */
   private static String host = null;
   private static String store_id = null;
   private static String api_token = null;
   

   public static final int TIP_TYPE_NONE = 0;
   public static final int TIP_TYPE_AMOUNT = 1;
   public static final int TIP_TYPE_PERCENT = 2;
   public static final int TIP_TYPE_CHOICE = 3;
   
   private static String welcome_str = "WELCOME/BONJOUR";
   private static String msgDeclinedDisplay = "DECLINED";
   private static String msgApprovedDisplay = "APPROVED";
   private static String msgNotApprovedDisplay = "NOT APPROVED";
   private static String msgCancelledDisplay = "CANCELLED";
   
   private static int promptTimeout = 3;
   private static int cmdTimeoutInterval = 30;
   /**
    * termLang is the configured prompt language; doTransaction copies it into dispLang at the
    * start of each transaction, and a card read in getTrack2String can switch dispLang to the
    * card's own language.
    */
   private static int termLang = Language.ENGLISH;
   private static int dispLang = Language.ENGLISH;
   private static Vector interacServiceCodes;
   /**
    * Three-character pospad reply codes that, when they answer request "99" in sendTxn, make it
    * send "98" and mark the next gateway post with is_retry true.
    */
   private static Vector retryCodes = new Vector();
   static {
      retryCodes.add("050");
   		retryCodes.add("205");
   		retryCodes.add("304");
   		retryCodes.add("305");
   		retryCodes.add("309");
   		retryCodes.add("310");
   		retryCodes.add("402");
   	}
   
   private static int NUM_POSPAD_RESPONSE_FIELDS = 50; 

   /**
    * Flag indicating this is being run in an Applet context
    */
   protected static int APPLET_APP = 1;
   /**
    * Flag indicating this is being run as a standalone app
    */
   protected static int STANDALONE_APP = 2;
   
   private static final String UserAgent = "Android API POSPAD";
   private static final String ApiVersion = "1.0.0.5";
   private static boolean debugMode = false;
   public static String VERSION_NUMBER = "2.1.6-e";
   /**
    * Created by openSped from inputStream and outputStream, so both streams must be set before
    * initialize, reset or reconnectSped.
    */
   private Pospad sped = null;
   private TerminalDisplayHandler termDisplayCallBack = null;
   private TerminalReceiptHandler termReceiptCallBack = null;
   private TerminalTransactionCompletedHandler termTransactionCompletedCallBack = null;
   private TerminalStatusHandler termStatusCallBack = null;
   private TerminalReceipt termReceipt = null;
   private InputStream inputStream;
   private OutputStream outputStream;
   private String terminalId = null;
   private String requestType;
   private String dummyMerchantId = "0030000000001";
   private String merchantId = "0030000000001";
   private String ecrNo = null;
   private String serialNo = null;
   private String com_port = "COM1";
   /**
    * Volatile so a change made on one thread is visible to another, for example a caller polling
    * isTransactionInProgress while a command runs.
    */
   private volatile boolean transactionInProgress = false;
   /**
    * Rewritten by every executeTerminalCommand call and read when completion is reported; when
    * true the completion path sleeps and polls the pospad with "97" first.
    */
   private boolean requireReset = true;
   /**
    * Set by close even when the pospad is left open; showMessage refuses to run while it is true,
    * and initialize clears it after opening the pospad.
    */
   private boolean isClosed = false;
   private TerminalReceipt newTerminalReceipt = null;
   /**
    * The command being run; processResponse writes every unsolicited pospad message into its
    * receipt map.
    */
   private Command spedTransaction = null;
   /**
    * When true, purchase receipts get a tip derived from fid B in doFinancialTransaction; setTip
    * also switches the pospad once initialized.
    */
   boolean tip = false;
   private int tipType = Terminal.TIP_TYPE_NONE;
   private int status = -1;
   
   private String [] displayLines = new String[4];
   private int maximumLines = 4;
   
   /**
    * Guards that let the receipt and completion callbacks fire at most once per transaction;
    * doTransaction clears them and showMessage sets them.
    */
   private volatile boolean transCompletedCallBackCalled = false;
   private volatile boolean processReceiptCallBackCalled = false;
   private boolean isEmvTxn = false;
   private boolean isReversal = false;
   private boolean isChipReversal = false;
   /**
    * Once true, later initialize calls skip enabling ML mode and EMV preauth, including after
    * close and reset build a new Pospad.
    */
   private boolean hasBeenInited = false;

   /**
    * Per-transaction copies of request fids; sendTxn keeps the first non-empty q, U, D and e it
    * sees, and a receipt built without one from callTermProcessReceiptCallBack is made from them.
    */
   private String fidh = "", fidq = "", fidU = "", fide = "", fidD = "", txnNumber = "";
   /**
    * Entry mode reported on receipts: "S" by default, "M" when the command carries a manual card
    * number, "C" after a pospad reply once sendTxn has flagged the transaction as EMV.
    */
   private String panEntry = "S";
   /**
    * STANDALONE_APP by default, which makes initialize finish by reporting completion.
    */
   private int applicationType = Terminal.STANDALONE_APP;
   /**
    * Nonzero when the transaction failed; callTermProcessReceiptCallBack copies it and its message
    * into the receipt, and reporting completion sets it back to 0.
    */
   private int currentErrorCode = 0;
   private String b24ResCode = "";
   private String b24ISOCode = "";
   private String resTxnNumber = "";
   private String resCardType = "";
   
   /**
    * Seconds slept before polling the pospad with "97" after a transaction;
    * setTransactionCompleteWait turns values below 1 into 5.
    */
   protected int transactionCompleteWait = 5;
   private String last4 = null;
   private boolean saf = false;
   
   /**
    * Milliseconds between "97" polls while waiting for a reply starting "098".
    */
   private static final long LONG_WAIT_SLEEP = 500;
   
	/**
	 * Creates a new instance of the Terminal.
	 */
   public Terminal()
      {
      }
   /**
    * Creates a new instance of the Terminal with a java Properties object.
    * @param properties Java Properties object.
    */
   public Terminal(Properties properties)
      {
      // Keys are read in order and stored as they come, so a bad TERM_LANG still leaves the four
      // strings set, and a missing key stores null instead of keeping defaults such as "COM1".
      // termLang is stored without the check setTermLang applies, and HOST, STORE_ID and API_TOKEN
      // go into static fields shared by all instances.
      try
         {
         com_port = properties.getProperty("COM_PORT");
         host = properties.getProperty("HOST");
         store_id = properties.getProperty("STORE_ID");
         api_token = properties.getProperty("API_TOKEN");
         termLang = Integer.parseInt(properties.getProperty("TERM_LANG"));
         }
      catch(Exception e)
         {
         System.err.println("Problem with a value in the property file."+
               "Are all values set correctly?:" + e.getMessage());
         }
      }

   
   /**
    * Registers a handler to get status updates.  
    * @param termStatusCallBack Callback to set
    * @see TerminalStatusHandler
    */
   public void setStatusHandler(TerminalStatusHandler termStatusCallBack)
      {   this.termStatusCallBack = termStatusCallBack;}
   
   /**
    * Registers a handler to get display updates.  
    * @param termDisplayCallBack Callback to set
    * @see TerminalDisplayHandler
    */
   public void setDisplayHandler(TerminalDisplayHandler termDisplayCallBack)
      {   this.termDisplayCallBack = termDisplayCallBack;}
   
   /**
    * Registers a handler to get called to process the receipt when the transaction completes.  
    * @param termReceiptCallBack Callback to set
    * @see TerminalReceiptHandler
    */
   public void setReceiptHandler(TerminalReceiptHandler termReceiptCallBack)
      {   this.termReceiptCallBack = termReceiptCallBack;   }
   
   /**
    * Registers a handler to call when the transaction completes.  
    * @param termTransactionCompletedCallBack Callback to set
    * @see TerminalTransactionCompletedHandler
    */
   public void setTransactionCompletedHandler(TerminalTransactionCompletedHandler termTransactionCompletedCallBack)
      {   this.termTransactionCompletedCallBack = termTransactionCompletedCallBack;   }
   
   /**
    * Set the sped directly on the class.  
    * @param sped Sped to set
    */
   public void setSped(Pospad sped)
      {   this.sped = sped;}
   
   /**
    * Returns the current sped object.
    * @return current sped object.
    */
   public Pospad getSped()
      {   return this.sped;}
   
   
   /**
    * The streams are only read by openSped, so setting them after initialize has no effect until
    * reset or reconnectSped builds a new Pospad.
    */
   public void setInputStream(InputStream inputStream)
      {this.inputStream = inputStream;}
   
   public InputStream getInputStream()
      {return this.inputStream;}
   
   public void setOutputStream(OutputStream outputStream)
      {   this.outputStream = outputStream;   }
   
   public OutputStream getOutputStream()
      {return this.outputStream;}
   
   /**
    * Tells this instance of the Terminal API which language to use when sending prompts to
    * the terminal.
    * @param termLang Language to use (1 for English, 2 for French).
    * @throws TerminalException If the termLang given is not one understood.
    */
   public void setTermLang(int termLang) throws TerminalException
      {
      if(! (termLang == Language.ENGLISH ||
            termLang == Language.FRENCH ))
         throw new TerminalException("No such terminal language:" + termLang, TerminalException.LANGUAGE_ERR);
      // termLang is static, so this changes the prompt language of every Terminal instance.
      Terminal.termLang = termLang;
      }
   
   /**
    *  Executes the terminal command, resetting the terminal once the command completes.
    * @param terminalCommand TerminalCommand to process
    */
   public void executeTerminalCommand(TerminalCommand terminalCommand)
      {executeTerminalCommand(terminalCommand, true);}
   
   /**
    *  Executes the terminal command.  If the sendReset flag is true, a reset will be sent
    *  once the command completes.
    * @param terminalCommand TerminalCommand to process
    * @param sendReset Whether to send a reset after executing the TerminalCommand
    */
   public void executeTerminalCommand(TerminalCommand terminalCommand, boolean sendReset)
      {
      Log.d(TAG, "executeTerminalCommand called");
      // The flag is read when the command reports completion, so the value from the most recent
      // call is the one applied.
      this.requireReset = sendReset;
      if (!sendReset)
         {
         Log.d(TAG, "This command will NOT send reset");
         }
      // Results are not returned here; they arrive through the registered handlers.
      terminalCommand.start();
      }
   

   /**
    * Sets the welcome string.
    * @param welcomeStr
    */
   public void setWelcomeString(String welcomeStr)
      {   Terminal.welcome_str = welcomeStr;}

   /**
    * Sets the prompt timeout.
    * @param time
    */
   public void setPromptTimeout(int time)
      {    Terminal.promptTimeout = time;  }
   
   /**
    * Sets the command timeout.
    * @param secs
    */
   public void setCommandTimeout(int secs)
      {
      Terminal.cmdTimeoutInterval = secs;
      }
   
   /**
    * Initializes the terminal.
    * @throws TerminalException
    * This method throws an exception if a TerminalStatusHandler, TerminalReceiptHandler,
    * TerminalDisplayHandler or TerminalTransactionCompletedHandler is not first passed in to this terminal object.
    * @see TerminalStatusHandler
    * @see TerminalReceiptHandler
    * @see TerminalDisplayHandler
    *
    */
   public void initialize() throws Exception
      {
      // The receipt, display and completion handlers are later called without null checks, so all
      // are required before the pospad is opened; only the status handler is null-checked at use.
      if(termStatusCallBack == null)
         throw new TerminalException("No status handler set.", TerminalException.NO_STATUS_HANDLER_ERR);
      if(termReceiptCallBack == null)
         throw new TerminalException("No receipt handler set.", TerminalException.NO_RECEIPT_HANDLER_ERR);
      if(termDisplayCallBack == null)
         throw new TerminalException("No display handler set.", TerminalException.NO_DISPLAY_HANDLER_ERR);
      if(termTransactionCompletedCallBack == null)
         throw new TerminalException("No transaction completed handler set.", TerminalException.NO_TRANSACTION_COMPLETED_HANDLER_ERR);
      // Cleared so a failed id read leaves null rather than the previous pospad's id.
      terminalId = null;
      
      // The body runs once. A failure to open the pospad or to read its id is only logged, so
      // initialization can go on with terminalId null.
      do
      	{
      	try {
         // openSped catches its own errors, so on failure sped keeps its previous value; if that
         // is null, setResponseHandler throws and is logged here.
         openSped();
         isClosed = false;
         Log.d(TAG, "About to set "+ this + " as sped ["+sped+"] response handler...");
				sped.setResponseHandler(this);
      } catch (Exception e) {
      	Log.d(TAG, "Problem connecting sped :" + e.getMessage());
			}
      try {
      	setTerminalId();
      	break;
      	}
      catch (Exception e)
      	{Log.d(TAG, "Got an error trying in do-while -- setting TerminalId: " + e.getMessage());}
      }
      while(false);
      Log.d(TAG, "TerminalId is: " + terminalId);

      Log.d(TAG,"After do-whileT erminalId is: " + terminalId);
      
      // A false return from either pospad call aborts initialize with POSPAD_ERR and leaves
      // hasBeenInited false, so the next initialize tries both again.
      if(! hasBeenInited)
	      {
	      if(! sped.enableMLMode())
	         throw new TerminalException( "Problem enabling ML mode.", TerminalException.POSPAD_ERR);
	      if(! sped.enableEmvPreauth())
	         throw new TerminalException( "Problem enabling EMV preauth.", TerminalException.POSPAD_ERR);
	      hasBeenInited = true;
	      }
      Log.d(TAG, "Initialization complete");
      // The completion guard is cleared only by doTransaction and set when a completion is
      // reported, so this reaches the handler on the first initialize but not after a transaction
      // that already completed.
      if(applicationType == STANDALONE_APP)
	      {
            Log.d(TAG, "Must be a standalone app");
	      callTermTransactionCompletedCallBack();
         }
      Log.d(TAG, "Initialization complete");
      }
	
   /**
    * Replaces the streams and builds a new Pospad without re-reading the terminal id or touching
    * isClosed; unlike initialize, an exception from setResponseHandler reaches the caller.
    */
   public void reconnectSped(InputStream inputStream, OutputStream outputStream) 
		{
		this.inputStream = inputStream;
      this.outputStream=outputStream;
      openSped();
      sped.setResponseHandler(this);
      }
   
   /**
    * The Pospad is built inside AccessController.doPrivileged so construction runs with this
    * class's permissions rather than its callers'; any construction error is logged and sped keeps
    * its previous value.
    */
   private void openSped() 
		{
		try 
			{
			AccessController.doPrivileged
		   (
		      new PrivilegedAction() 
		      {
		      public Object run() 
		         {
		         try 
			         {
						Log.d(TAG, "Just before new Pospad in priv..");
						sped=new Pospad(inputStream, outputStream);
						Log.d(TAG, "Right after new Pospad in priv.");
		         } 
		         catch (Exception e) 
		         	{
		            Log.d(TAG, "Got an error in priveliged block:" + e.getMessage());
		         	}
            return null;
		         }
		      }
		   );
		} 
		catch (Exception e) 
			{
			Log.d(TAG, "Got an error trying to close sped:" + e.getMessage());
			}
      
		}
   
   /**
    * Convenience method -- closes the connection to the terminal and then
    * calls "initalize"
    * @throws Exception
    */
   public void reset() throws Exception
   	{
   	// close sets isClosed and initialize clears it, so the pair normally ends with a new Pospad on
   	// the current streams; while a transaction runs, close leaves the old pospad open before
   	// initialize replaces sped.
   	close();
   	initialize();
   	}
   
   /**
    * Sets the com port.
    * @param portStr
    */
   public void setComPort(String portStr)
      {   this.com_port = portStr;}
   
   /**
    * Closes the connection between the API and the terminal.  
    * Nothing is closed while a transaction is in progress.
    */
   public void close()
      {
      // isClosed is set even when the pospad stays open because a transaction runs, so showMessage
      // refuses until initialize runs again.
      isClosed = true;      
         if (!transactionInProgress)
            {
            if(sped != null)
            	close_low();
            transactionInProgress = false;
            }
      }

   /**
    * Synchronized because wait() needs this object's monitor; with a transaction running it waits
    * for a notify on this Terminal and does not close the pospad afterwards, and both branches end
    * with isClosed false.
    */
   public synchronized void close_old_method()
   	{
      isClosed = true;
      if (!transactionInProgress)
      	close_low();
      else
         {
         isClosed = true;
         try
            {
            Log.d(TAG, "Gonna wait...");
            wait();
            Log.d(TAG, "Got notified.");
            }
         catch (Exception e)
            {}
         }
      isClosed = false;
      Log.d(TAG, "About to return from close");
      }

   /**
    * Closes the pospad inside doPrivileged; errors are logged, not thrown, and sped still refers
    * to the closed object afterwards.
    */
   public void close_low()
   	{
   	try
      	{
	      	AccessController.doPrivileged
	         (
            new PrivilegedAction() 
            {
            public Object run() 
               {
               try 
		            {
		            Log.d(TAG, "Just before close in priv..");
		      	   sped.close();
		            Log.d(TAG, "Right ater close in priv.");
		            } 
               catch (Exception e) 
               	{
                  Log.d(TAG, "Got an error in priveliged block:" + e.getMessage());
               	}
               return null;
               }
            }
         );
      	}
      catch (Exception e)
      	{
      	Log.d(TAG, "Got an error trying to close sped:" + e.getMessage());
      	}
   	}
   
   /**
    * Static: changes the gateway target for every Terminal instance, as do setApiToken and
    * setStoreId below.
    */
   public static void setHost(String host)
      { Terminal.host = host; }

   public static void setApiToken(String token)
      {Terminal.api_token = token; }

   public static void setStoreId(String storeId)
      {Terminal.store_id = storeId; }


   /**
    * Turns dollars into cents by appending "00" when there is no dot, removing the first dot and
    * stripping leading zeros: "12.34" gives "1234", "5" gives "500", and "0.00" gives "000". Null,
    * empty and "0" give an empty string. Digits after the dot are kept as written, so the input is
    * expected to carry two decimals.
    */
   private static String dollarsToCents(String str)
      {
      if ( (str != null) && !str.equals("") && !str.equals("0"))
         {
         if (str.indexOf('.') == -1){
            str = str + "00";
         }
         str = str.replaceFirst("\\.", "");
         // catch $0.00 and any string of zeros preceding digits 
         str = str.replaceAll("^0*","");
         // catch blank strings after zeros omitted
         if (str.equals("")) { str = "000";}
         return str;
         }
      else
         return "";
      }
   public String getTerminalId()
      {return terminalId;}
   
   public String getSerialNo()
      {return this.serialNo;}

   /**
    * Also overwrites terminalId; setTerminalId falls back to ecrNo when the pospad's serial is not
    * an eight-character id.
    */
   public void setEcrNo(String ecr)
      {
      this.ecrNo = ecr;
      terminalId = ecr;
      }
   
   /**
    * A serial of exactly eight word characters, such as "AB12CD34", becomes the terminal id; any
    * other serial is kept in serialNo and terminalId falls back to ecrNo. A failing or null serial
    * is only logged, and if no id results the method throws POSPAD_ERR.
    */
   private void setTerminalId() throws Exception
      { 
      try
         {
         terminalId = null;
         serialNo = null;
         String spedId = sped.getSerialNo();
         if( spedId.matches("\\w{8}$"))  
            terminalId = spedId;
         else
            {
            serialNo = spedId;
            terminalId = ecrNo;
            }
         }
      catch (Exception e)
         {Log.d(TAG, "Got an error trying to get serial number: " + e.getMessage());}
         
      Log.d(TAG, "Terminal id set to: \'"+terminalId+"\'");
      if(terminalId == null)
         throw new TerminalException("Problem retrieving serial number.", TerminalException.POSPAD_ERR);
      }
   	
   /**
    * Returns true if a transaction is in process that hasn't completed yet
    * @return true if a transaction is in process, false if not
    */
   public boolean isTransactionInProgress()
      {return transactionInProgress;}
   
   /**
    * Returns the store id set for this terminal instance.
    * @return the storedId for this terminal
    */
   public String getStoreId()
      {return Terminal.store_id;}
   
   /**
    * Returns the api_token set for this terminal instance.
    * @return the api token for this terminal
    */
   public String getApiToken()
      {return Terminal.api_token;}
   
   /**
    * Static, so it reports the language chosen by the most recent transaction of any instance.
    */
   public static int getDisplayLanguage()
      {return dispLang;}
   
   public void showApprovedFr() throws TerminalException
      {showApproved(Language.FRENCH);}

   public void showApprovedEn() throws TerminalException
      {showApproved(Language.ENGLISH);}

   public void showDeclinedFr() throws TerminalException
      {showDeclined(Language.FRENCH);}

   public void showDeclinedEn() throws TerminalException
      {showDeclined(Language.ENGLISH);}
   
   private void showApproved(int lang) throws TerminalException
      {showMessage("APPROVED", lang);}
   
   private void showDeclined(int lang) throws TerminalException
      {showMessage("DECLINED", lang);}
   
   /**
    * Shows a one-off message outside a transaction: while a transaction runs it returns at once,
    * otherwise it briefly marks one as running around the display call. It throws SPED_CLOSED_ERR
    * after close, and does nothing when sped is null.
    */
   private void showMessage(String message, int lang) throws TerminalException
      {
      if(isClosed)
         throw new TerminalException("Sped closed.", TerminalException.SPED_CLOSED_ERR);
      
      if(sped != null)
         {
         try
            {
            // Returning here skips the flag updates below, so the running transaction's state is
            // left untouched.
            if(transactionInProgress)
               return;
            else
               {
               transCompletedCallBackCalled = false;
               processReceiptCallBackCalled = false;
               transactionInProgress = true;
               sped.display(display(message, lang), 2, 5 );
               }
            }
         catch (Exception e)
            {Log.d(TAG, "Got an error trying to display message()");}
         // Both guards end up true, so a receipt or completion callback attempted before the next
         // doTransaction is dropped.
         transCompletedCallBackCalled = true;
         processReceiptCallBackCalled = true;
         transactionInProgress = false;
         }
      }


   /**
    * FRENCH selects the French table; every other value, including unknown ones, uses English.
    */
   String display(String message, int lang) throws TerminalException
	   {
	   if(lang == Language.FRENCH)
	      return display(message, Language.getFrench());
	   else
	      return display(message, Language.getEnglish());
	   }

   /**
    * The message is used as a key into the language table; a missing key passes null to the
    * display handler and returns null.
    */
   String display(String message, Map lang) throws TerminalException
		{
		String translationStr = (String) lang.get(message);
		display(translationStr);
		return translationStr;
		}

   public void display(String translationStr)
		{ termDisplayCallBack.processDisplay(translationStr); }
   
   /**
    * Writes the low n bits of i, most significant first, with "|" between groups of eight:
    * binaryString(5, 8) gives "00000101", and intToBinaryString(256) gives
    * "00000000|00000000|00000001|00000000".
    */
   public static String binaryString(int i, int n)
	   {
      int t = 0;
      StringBuffer sbf = new StringBuffer();
      while(t < n)
		   {
		   sbf.insert(0, String.valueOf(i%2));
		   i = i >> 1;
		   t++;
		   if (t != n && t % 8 == 0)
		    	sbf.insert(0, "|");
		   }
      return sbf.toString();
      }
   
   public static String byteToBinaryString(int i)
      {return binaryString(i, 8);}
   
   public static String intToBinaryString(int i)
      {return binaryString(i, 32);}
   
   /**
    * Closes the pospad and reinitializes without the transactionInProgress check that close makes;
    * any failure, including a missing handler in initialize, is only logged.
    */
   private void timeOutCleanUp()
   	{
   	try
	   	{
   		close_low();
   		initialize();
	   	}
   	catch (Exception e)
   		{Log.d(TAG, "Got an error in timeOutCleanUp:" + e.getMessage());}
   	}
   
   /**
    * Resets all per-transaction state before dispatch so fids, flags and error codes from the
    * previous command do not reach this one's receipt. A call while another transaction runs is
    * only logged and then overwrites that state.
    */
   protected void doTransaction(Command command) throws Exception
      {
      if (transactionInProgress)
         Log.d(TAG, "Warning... Transaction already in progress!");
      // Each transaction starts in the configured language; a card read may switch it later.
      dispLang = termLang;
      transCompletedCallBackCalled = false;
      processReceiptCallBackCalled = false;
      transactionInProgress = true;
      currentErrorCode = 0;
      isEmvTxn = false;
      isReversal = false;
      isChipReversal = false;
      requestType = command.getClass().getSimpleName();
      fidh = "";
      fidq = "";
      fidU = "";
      fide = "";
      fidD = "";
      txnNumber = "";
      last4 = "";
      this.spedTransaction = command;
      
      // SafAdmin stays on the pospad except trans code "76", which goes through the gateway path
      // with the financial commands.
      if(command instanceof MCEmvData
		      || command instanceof GetTrack2
		            || command instanceof CheckSped
		                  || command instanceof Tip
		                        || (command instanceof SafAdmin 
		                              && (! command.getTransCode().equals("76"))))
	         doNonFinancialTransaction(command);
      else
      	doFinancialTransaction(command);
      }
   
   
   /**
    * Runs a command that only talks to the pospad and then reports one receipt followed by
    * completion. An exception from the pospad call is logged and leaves the receipt partly filled
    * rather than aborting the callbacks.
    */
   protected void doNonFinancialTransaction(Command command) throws Exception
	   {
      Log.d(TAG, "Will proceed with doNonFinancoalTransaction called: "+command);
      TerminalReceipt newTerminalReceipt = new TerminalReceipt();
      newTerminalReceipt.setTerminalId(terminalId);
      newTerminalReceipt.setOrderId(command.getOrderId());
      newTerminalReceipt.setStoreId(store_id);
      newTerminalReceipt.setApiToken(api_token);
      newTerminalReceipt.setAmount(command.getAmount());
      newTerminalReceipt.setCompleted("false");
      newTerminalReceipt.setCustId(command.getCustId());
      newTerminalReceipt.setTransType(command.getTransCode());
      
      // MCEmvData
      try
	      {
		   if(command instanceof MCEmvData)
		      {
		   	// Only the first three entries are copied; a null array leaves the three receipt
		   	// fields unset.
		   	String[] resp = sped.getMCEmvData();
		   	if(  resp != null)
		   	   {
		   	   Log.d(TAG, "MCEmvData 1: " +resp[0]);
		   	   Log.d(TAG, "MCEmvData 2: " +resp[1]);
		   	   Log.d(TAG, "MCEmvData 3: " +resp[2]);
		   	   newTerminalReceipt.setMCEmvData1(resp[0]);
		   	   newTerminalReceipt.setMCEmvData2(resp[1]);
		   	   newTerminalReceipt.setMCEmvData3(resp[2]);
		   	   }
      	     }
      	//Track2
		   else if(command instanceof GetTrack2)
		      {
		   	Log.d(TAG, "About to get track 2");
		   	// Wraps the raw track in start and end sentinels, so "1234=2512" becomes
		   	// ";1234=2512?".
		   	String track2 = ";"+getTrack2String()+"?";
		   	newTerminalReceipt.setTrack2(track2);
		   	Log.d(TAG, "Track 2 in receipt is: "+track2);
		      }
		   //CheckSped
		   else if(command instanceof CheckSped)
		      {
		   	Log.d(TAG, "About to check status...");
		   	// checkSped returns null on failure, so the receipt then carries a null id and
		   	// terminalId is cleared for later commands too.
		   	terminalId = checkSped();
		   	newTerminalReceipt.setTerminalId(terminalId);
		   	Log.d(TAG, "check status complete: "+terminalId);
		      }
		   else if(command instanceof SafAdmin)
	      {
		   	doSafAction(command.getSafAction(), newTerminalReceipt);
	      }
		   //Tip
		   else if(command instanceof Tip)
		      {
		   	Log.d(TAG, "About to toggle tip...");
		   	if (((Tip) command).getTipState())
		   	   sped.enableTip();
		   	else
		         sped.disableTip();
		      }
	      }
	   catch(Exception e)
	      {Log.d(TAG, "Problem trying to retrieve MCEmvData: "+e.getMessage());}
      Log.d(TAG, "About to callTermProcessReceiptCallBack");
      // The receipt goes out first because reporting completion may sleep and poll the pospad
      // before the completion handler runs.
      callTermProcessReceiptCallBack(newTerminalReceipt);
      callTermTransactionCompletedCallBack();
      }
      
   /**
    * Builds the pospad request from the command and sends it. When the pospad answers with an SPDH
    * message, sendTxn carries out the gateway exchange. Every outcome is gathered in txnXml,
    * filled into the receipt and passed to endTransaction.
    */
   protected void doFinancialTransaction(Command command) throws Exception
      {
      Log.d(TAG, "Will proceed with doFinancialTransaction called: "+command);
      Log.d(TAG,"In doTransaction sped: " + sped);
      Log.d(TAG,"In doTransaction card_num given: " + !TextUtils.isEmpty(command.getCardNumber()));
      Log.d(TAG,"In doTransaction card exp_date given: " + !TextUtils.isEmpty(command.getCardExpDate()));
      Log.d(TAG,"In doTransaction terminalId: " + terminalId);
      setStatus(TerminalStatusHandler.BEGIN_TRANSACTION);
      // Ordered receipt map; on the gateway path sendTxn's map replaces it, so TransType put here
      // reaches the receipt only on the other paths.
      Map txnXml = new LinkedHashMap();
      TerminalReceipt newTerminalReceipt = new TerminalReceipt();
      newTerminalReceipt.setTerminalId(terminalId);
      newTerminalReceipt.setReceiptId(command.getOrderId());
      newTerminalReceipt.setOrderId(command.getOrderId());
      newTerminalReceipt.setStoreId(store_id);
      newTerminalReceipt.setApiToken(api_token);
      newTerminalReceipt.setAmount(command.getAmount());
      newTerminalReceipt.setCompleted("false");
      newTerminalReceipt.setCustId(command.getCustId());
      txnXml.put("TransType", command.getTransCode());
      
      command.getTransCode();
      command.getAmount();
      command.getDebitSurchargeAmount();
      command.getCreditSurchargeAmount();
      command.getCashBackAmount();
      
      Log.d(TAG, "Got an authcode of: "+command.getAuthCode());
      
      // getManualTrack2 is given empty card data, so it always reads number and expiry from the
      // command; any non-empty result marks the entry as manual.
      panEntry = "S";
      String trackData = getManualTrack2(command, "", "", "");
  	  Log.d(TAG, "trackData given: " + !trackData.equals(""));
  	  if(! trackData.equals(""))
  		  panEntry = "M";
      
      // For a completion, EMV data stored for the original order is fetched from the gateway and
      // applied only when the lookup succeeded and returned an auth code, the fourth element.
      if(command instanceof CreditPreAuthCompletion)
         {
   		String[] returnParts = getEmvCompletionData(command.getOrderId(), command.getTxnNumber());
   		if(returnParts != null && returnParts[3] != null)
   		((CreditPreAuthCompletion) command).setEmvCompletionData(returnParts[0], returnParts[1], returnParts[2], returnParts[3]);
         }
   		command.setTrackData(trackData);
   		String pospadRequest = command.getPospadRequest();
   		
   		try
   			{
   			Log.d(TAG, "About to call sped.request for trans code: " + command.getTransCode());
   			String spedRes = null;
   			// An empty request records error 109 as BAD_DATA_SENT_TO_HOST_ERR, and the throw lands
   			// in the TerminalException catch below, which adds the error fields and HasException.
   			if(pospadRequest == null || pospadRequest.trim().isEmpty())
   		      {
   				Log.d(TAG, "pospadReq is empty.");
   		      currentErrorCode = TerminalException.BAD_DATA_SENT_TO_HOST_ERR;
   				txnXml.put("ErrorCode", "109");
   				throw new TerminalException("109", TerminalException.BAD_DATA_SENT_TO_HOST_ERR);
   		      }
   			spedRes = sped.request(pospadRequest);
	   			if(isEmvTxn)
	   				panEntry = "C";
	            
	   			// Replies starting "099" or "052" are final non-SPDH answers: they are stored as
	   			// SpedResponse and the gateway is not contacted.
	   			if(spedRes.startsWith("099") || spedRes.startsWith("052"))
   					{
	   				Log.d(TAG, "Looks like a 099 non spdh response from the pospad: "+spedRes);
	   				txnXml.put("SpedResponse", spedRes);
	   				txnXml.put("HasException", "false");
	   				Log.d(TAG, "term receipt has amount: "+newTerminalReceipt.getAmount());
	   				}
	   			else
	   				{
		   			Log.d(TAG, "Got a spedRes of: \'"+spedRes+"\'");
		   			Base24SpdhMsg spedB24Msg;
		            try
			            {
			         	spedB24Msg = new  Base24SpdhMsg(spedRes);
			    		   // With tips on, the tip is fid B (the total in cents) less the amount,
			    		   // shown as dollars. For example, "1500" for 12.34 becomes "2.66".
			    		   if(tip
					            && ((command instanceof Purchase)
				                           || (command instanceof SurchargePurchase)
				                                 || (command instanceof CashBackPurchase)))
					         newTerminalReceipt.
					         setTipAmount(dollarize(
					         (Integer.parseInt((String)spedB24Msg.getFid("B")) 
					                  - Integer.parseInt(dollarsToCents(command.getAmount()))
					                        - Integer.parseInt("0") 
					                              - Integer.parseInt("0")
					                                    - Integer.parseInt("0"))));
			            }
				         catch (Exception e)
				             {
				             // not an SPDH message, so the pospad answered with an error code
			            	txnXml.put("SpedResponse", spedRes);
			            	Log.d(TAG, "Got an error code from the pospad- not an spdh message");
				         	// A reply shorter than three characters makes this substring throw,
				         	// which skips the TerminalException catch and is handled by the
				         	// generic catch instead.
				         	String pospadResCode = spedRes.substring(0,3);
				         	Log.d(TAG, "pospadResCode: " + pospadResCode);
			            	throw new TerminalException(pospadResCode, TerminalException.POSPAD_ERR);
				          	}
		            // The pospad's SPDH text is wrapped in a CardPresent gateway transaction; each
		            // optional field below is set only when the command supplies a non-null value.
		            Transaction cp = new CardPresent(new String(spedB24Msg.getBytes()));
		            Log.d(TAG, "Order amount is" + dollarize((String) spedB24Msg.getFid("B")));
		            // fid B holds cents, so "1234" becomes an order_amount of "12.34"; only
		            // Purchase and CreditPreAuth send it.
		            if(command instanceof Purchase || command instanceof CreditPreAuth)
		               {cp.set("order_amount", dollarize((String) spedB24Msg.getFid("B")));}
		            if(command.getTxnNumber() != null)
		            	cp.set("txn_number", command.getTxnNumber());
		            Log.d(TAG, "Got an orderId "+ command.getOrderId());
		            if(command.getOrderId() != null)
		            	cp.set("order_id", command.getOrderId());
		            Log.d(TAG, "Got an custId "+ command.getCustId());
		            if(command.getCustId() != null)
		            	cp.set("cust_id", command.getCustId());
		            Log.d(TAG, "Got a ref_url "+ command.getRefUrl());
		            if(command.getRefUrl() != null)
		            	cp.set("ref_url", command.getRefUrl());
		            Log.d(TAG, "Got a tip_amount "+ command.getTipAmount());
		            if(command.getTipAmount() != null)
		            	cp.set("tip_amount", command.getTipAmount());
		            Log.d(TAG, "Got a tax_amount "+ command.getTaxAmount());
		            if(command.getTaxAmount() != null)
		            	cp.set("tax_amount", command.getTaxAmount());
		            Log.d(TAG, "Got a tax_description "+ command.getTaxDescription());
		            if(command.getTaxDescription() != null)
		            	cp.set("tax_description", command.getTaxDescription());
		            Log.d(TAG, "Got a clerk_id "+ command.getClerkId());
		            if(command.getClerkId() != null)
		            	cp.set("clerk_id", command.getClerkId());
		            Log.d(TAG, "Got a clerk_name "+ command.getClerkName());
		            if(command.getClerkName() != null)
		            	cp.set("clerk_name", command.getClerkName());
		            Log.d(TAG, "Got a location_latitude "+ command.getLocationLatitude());
		            if(command.getLocationLatitude() != null)
		            	cp.set("location_latitude", command.getLocationLatitude());
		            Log.d(TAG, "Got a location_longtitude "+ command.getLocationLongitude());
		            if(command.getLocationLongitude() != null)
		            	cp.set("location_longtitude", command.getLocationLongitude());
		            Log.d(TAG, "Got a avsAddress "+ command.getAvsAddress());
		            if(command.getAvsAddress() != null)
		            	cp.set("avs_address", command.getAvsAddress());
		            Log.d(TAG, "Got a avsZipcode "+ command.getAvsZipcode());
		            if(command.getAvsZipcode() != null)
		            	cp.set("avs_zipcode", command.getAvsZipcode());
		            Log.d(TAG, "Got a level2Invoice "+ command.getLevel2Invoice());
		            if(command.getLevel2Invoice() != null)
		            	cp.set("level2_invoice", command.getLevel2Invoice());
		            Log.d(TAG, "Got a level2TaxAmount "+ command.getLevel2TaxAmount());
		            if(command.getLevel2TaxAmount() != null)
		            	cp.set("level2_tax_amount", command.getLevel2TaxAmount());
		            cp.set("is_pospad", "true");
		            // sendTxn's map replaces txnXml, so only its keys reach the receipt on this
		            // path.
		            txnXml = sendTxn( cp, command);
	   				}
   			} 
   			catch (TerminalException e)
   				{
            // The error code, message and HasException flag are recorded, and updateReceiptMap
            // receives no gateway receipt.
            txnXml.put("ErrorCode", Integer.toString(e.getErrorCode()));
            txnXml.put("ErrorMessage", e.getMessage());
            txnXml.put("HasException", "true");
            command.updateReceiptMap(txnXml, null);
   				}
   			catch (Exception e)
   				{
	   			txnXml.put("HasException", "true");
	   			command.updateReceiptMap(txnXml, null);
   				}
   			finally
   				{
   				// The receipt is filled from txnXml on every path, success or failure, before the
   				// Initialization check and endTransaction.
   				newTerminalReceipt.fill(txnXml);
   				}
   			
   			// An Initialization without an exception gets ResponseCode "007" in txnXml;
   			// separately, callTermProcessReceiptCallBack sets "007" on a receipt with trans type
   			// "90" when no error code is recorded.
   			if((command instanceof Initialization))
   				{
   				Log.d(TAG, "Seeing if we shoul init pub key data"+txnXml.get("HasException"));
   				if (txnXml.get("HasException") == null || (! ((String) txnXml.get("HasException")).equalsIgnoreCase("true")))
   					{
   					Log.d(TAG, "Looks like everything is great.  Setting the Response code to 007");
   					txnXml.put("ResponseCode", "007");
   					}
   				}
   				
            Log.d(TAG, "About to call endTransaction");
            endTransaction(newTerminalReceipt, txnXml, command);
			}

   /**
    * Looks up EMV data saved for the original order and transaction number, sending nulls as empty
    * strings. Returns completion data, PAN, expiry and auth code in that order; any failure
    * returns null, which the caller treats as no data.
    */
   private String[] getEmvCompletionData(String origOrderId, String origTransNo)
   	{
   	Log.d(TAG, "In getEmvCompletionData: " + origOrderId + "--" + origTransNo);
   			
   	EmvDataLookup emvDataLookup = new EmvDataLookup();
   	emvDataLookup.setOrderId(origOrderId == null ? "" : origOrderId);
   	emvDataLookup.setTransactionNumber(origTransNo == null ? "" : origTransNo);
   	Log.d(TAG, "After creating EmvDataLookup");
		try 
			{
			Log.d(TAG, "EmvDataLookup " + emvDataLookup);
			Receipt lookupResult = doHttpsPost(host, store_id, api_token, emvDataLookup);
	   	return new String[] {lookupResult.getCompletionData(),	lookupResult.getPan(),
	   		lookupResult.getExpDate(),	lookupResult.getAuthCode()};
			} 
		catch (Exception e) 
			{ return null;}
   	}

   
   /**
    * Fills the receipt from the command's receipt map and reports it. For EMV transactions and
    * pre-auths, it then posts the receipt's EMV fields to the gateway as EmvDataAdd, the data
    * getEmvCompletionData later reads back with EmvDataLookup. A failed post is only logged, and
    * completion is reported either way.
    */
   private void endTransaction(TerminalReceipt terminalReceipt, Map txnXml, Command command)
	   {
	   Log.d(TAG, "End transaction called");

      terminalReceipt.fill(command.getReceiptMap());
	   callTermProcessReceiptCallBack(terminalReceipt);
	   if(command.isEmvTxn()
		         || command instanceof CreditPreAuth)
		      {
	         Log.d(TAG, "Need to presist transaction");
	         try
		         {
		      	EmvDataAdd emvData = new EmvDataAdd();
		      	emvData.setOrderId(terminalReceipt.getOrderId());
		      	emvData.setTransactionNumber(terminalReceipt.getTransactionNo());
		      	emvData.setPanEntry(terminalReceipt.getPanEntry());
		      	emvData.setAid(terminalReceipt.getAid());
		      	emvData.setAppLabel(terminalReceipt.getAppLabel());
		      	emvData.setAppPreferredName(terminalReceipt.getAppPreferredName());
		      	emvData.setCardPlan(terminalReceipt.getCardPlan());
		      	emvData.setARQC(terminalReceipt.getARQC());
		      	emvData.setTvrARQC(terminalReceipt.getTvrARQC());
		      	emvData.setTCACC(terminalReceipt.getTCACC());
		      	emvData.setTvrTCACC(terminalReceipt.getTvrTCACC());
		      	emvData.setCvmIndicator(terminalReceipt.getCvmIndicator());
		      	emvData.setTSI(terminalReceipt.getTSI());
		      	// Completion data is added only when txnXml carries the EmvCompletionData key.
		      	if(txnXml.get("EmvCompletionData") != null)
		      		emvData.setCompletionData((String) txnXml.get("EmvCompletionData"));
		      	Log.d(TAG, "About to post emv data: " + emvData);
		            Receipt emvDataReceipt = doHttpsPost(host, store_id, api_token, emvData);
		            Log.d(TAG, "Got emv data receipt-->: "+emvDataReceipt);  
		         }
	         catch(Exception e)
	      	    {
	      	   Log.d(TAG, "Got an error forming emvData: " + e.getMessage());
	      	   e.printStackTrace();
	      	   Log.d(TAG, "Problem persisting emv data");
	      	    }
		      }
	   currentErrorCode = 0;
		Log.d(TAG, "About to call transactionCompletedHandler -- else");
		callTermTransactionCompletedCallBack();
	   }

   /**
    * Reports completion at most once per transaction; doTransaction clears the guard flag. With
    * requireReset set, it first waits transactionCompleteWait seconds and resets the terminal.
    */
   private void callTermTransactionCompletedCallBack()
   	{
      // The guard is set before the slow reset so a second caller returns at once, and clearing
      // transactionInProgress first lets new commands see the terminal as free.
      if (!transCompletedCallBackCalled)
	      { 
         try
	         {
	         transCompletedCallBackCalled = true;
	         transactionInProgress = false;
	         currentErrorCode = 0;
	         Log.d(TAG, "About to call termTransactionCompletedCallBack.processTransactionCompleted()");
		      try
         	   {
                  if (requireReset)
         	      {
         	      // After the sleep, "97" is sent and re-sent every LONG_WAIT_SLEEP until a reply
         	      // starts with "098" or is null. Both branches wait the same 500 ms, so three
         	      // non-"098" replies add about 1.5 seconds.
         	      Thread.sleep(transactionCompleteWait * 1000);
                  Log.d(TAG,"After sleeping");
         	      String resStr = sped.request("97");
         	      while(resStr != null && (! resStr.startsWith("098")))
	      	      	{
	      	      	if(resStr.startsWith("608") || resStr.startsWith("607"))
	      	      		{
	      	      		Log.d(TAG,"Going to sleep for 500 millisecs");
	      	      		Thread.sleep(LONG_WAIT_SLEEP);
	      	      		}
	      	      	else
	      	      	{
	      	      	Log.d(TAG,"Going to sleep for 1/2 sec");
			              Thread.sleep(LONG_WAIT_SLEEP);
			              }
		              resStr = sped.request("97");
		              Log.d(TAG,"Got a res after 97 cmd of: "+resStr);
      	            }
         	      }
	            }
		      catch(Exception e)
               { 
                  // A failure here records SPED_CLOSED_ERR after the receipt has already gone out,
                  // and the completion handler is still called.
                  Log.d(TAG, "Error sending transactions - " + e.getMessage());
                  currentErrorCode = TerminalException.SPED_CLOSED_ERR;
               }
	         termTransactionCompletedCallBack.processTransactionCompleted();
	         }
	      catch(Exception e)
		      {Log.d(TAG, "Got an error trying to call TrasactionCompeledHandler:" + e.getMessage());}
		   }
   	}

	/**
	 * Delivers one receipt per transaction. When no receipt is given, one is built from the fids
	 * cached during sendTxn and from terminalId.
	 */
	private void callTermProcessReceiptCallBack(TerminalReceipt receipt)
		{
		
		Log.d(TAG, "ProcessReceiptCallBackCalled is "+processReceiptCallBackCalled);
		   if (!processReceiptCallBackCalled)
	      { 
	      processReceiptCallBackCalled = true;
	      if(receipt == null)
	      	{
	      	// Fallback keys: AT from fid D, LA from fid U, F4 from the masked fid q when it has at
	      	// most 40 characters, and RN as terminalId followed by fid h, so id "AB12CD34" and fid
	      	// h "0001" give "AB12CD340001".
	      	Map failedTxnXml = new LinkedHashMap();
	         failedTxnXml.put("AT", fidD);
	         failedTxnXml.put("LA", fidU);
	         if(fidq != null)
	         	if(fidq.length() <= 40)
	         		failedTxnXml.put("F4", getFirst4Last4(fidq));
	         failedTxnXml.put("RN", terminalId+fidh);
	         
	         failedTxnXml.put("pan_entry", panEntry);
	         receipt =  new TerminalReceipt();
	         receipt.fill(failedTxnXml);
	      	}
		      try
			      {
            Log.d(TAG, "in processResponse -- currentErrorCode :" + currentErrorCode);
			      // A receipt with trans type "90" and no recorded error is marked "007"; any
			      // recorded error code overwrites the receipt's error code and message with the
			      // code and its standard text.
			      if (receipt.getTransType() != null && receipt.getTransType().equals("90") && currentErrorCode == 0)
			         receipt.setResponseCode("007");
			      if (currentErrorCode != 0)
						   {
						   receipt.setErrorCode(currentErrorCode);
						   receipt.setErrorMessage(TerminalException.getErrorMessageFromErrorCode(currentErrorCode));
						   }
			      // An empty string replaces a null error message before the handler sees the
			      // receipt.
			      if(receipt.getErrorMessage() == null)
			         receipt.setErrorMessage("");
		            Log.d(TAG, "About to callProcessReceipt for "+termReceiptCallBack);
		            termReceiptCallBack.processReceipt(receipt);
			       }
		      catch(Exception e)
			       {Log.d(TAG, "Got an error trying to call ReceiptHandler:" + e.getMessage());}
			      }
			}

	private Map sendTxn(Transaction txn, Command command) throws Exception
		{
		Log.d(TAG, "In send transaction :"+txn);
		Map txnXml = new LinkedHashMap();
		isReversal = false;
		isChipReversal = false;
		String pospadRequest = txn.getField("spdh");
		txn.set("is_retry", "false");
      // Details of the last gateway answer, cleared so a failure on the first post leaves them
      // empty.
      b24ResCode = "";
      b24ISOCode = "";
      resTxnNumber = "";
      resCardType = "";
		Receipt terminalReceipt = null;
		String resStr = null;
		String pospadRes = null;
		String msgSubType = null;
		String transCode = null;
		String transNum = null;
		String msgType = null;
		while(true)
			{
			Base24SpdhMsg spdhB24Msg;
			try
				{
				spdhB24Msg = new Base24SpdhMsg(pospadRequest);
				// fid 6 containing code 30 followed by "E051" marks an EMV transaction; the flag
				// stays set for the rest of the transaction.
				String tempStr = (String) spdhB24Msg.getFid("6");
		      if( tempStr != null && tempStr.indexOf(new String(new char[]{(char)SF}) + "E051") != -1)
		      	{
		      	Log.d(TAG, "We have discovered that this is an emv txn:  " + tempStr);
		      	isEmvTxn = true;
		      	}
	         msgType = spdhB24Msg.getSpdhField("MESSAGE TYPE");
	         msgSubType = spdhB24Msg.getSpdhField("MESSAGE SUBTYPE");
	         String posPadReversalResCode = spdhB24Msg.getSpdhField("RESPONSE CODE");
	         Log.d(TAG, "posPadReversalResCode = "+posPadReversalResCode);
	         transCode = spdhB24Msg.getSpdhField("TRANSACTION CODE");
	         Log.d(TAG, "transCode: "+transCode);
	         transNum = spdhB24Msg.getSpdhField("TRANSMISSION NUMBER");
	         Log.d(TAG, "transmissionNo: "+transNum);
	         // terminalId is overwritten with the id in each request's header.
	         terminalId = spdhB24Msg.getSpdhField("TERMINAL ID");
	         
	         fidh = (String) spdhB24Msg.getFid("h");
	         String fidq, fidU, fide, fidD;
	         // The locals shadow the fields: a field keeps the first non-empty value of this
	         // transaction, and later messages fill it only while it is null or empty.
	         if(this.fidq == null || this.fidq.equals(""))
	            fidq = (String) spdhB24Msg.getFid("q");
	         else
	         	fidq = this.fidq;
	         this.fidq = fidq;
	         
	         if(this.fidU == null || this.fidU.equals(""))
	            fidU = (String) spdhB24Msg.getFid("U");
	         else
	         	fidU = this.fidU;
	         this.fidU = fidU;
	      
	         if(this.fidD == null || this.fidD.equals(""))
	            fidD = (String) spdhB24Msg.getFid("D");
	         else
	         	fidD = this.fidD;
	         this.fidD = fidD;
	         
	         if(this.fide == null || this.fide.equals(""))
	            fide = (String) spdhB24Msg.getFid("e");
	         else
	         	fide = this.fide;
	         this.fide = fide;
	         
	         Log.d(TAG, "#fidh: "+fidh);
	         Log.d(TAG, "#fidq: "+fidq);
	         Log.d(TAG, "#fidU: "+fidU);
	         Log.d(TAG, "#fidD: "+fidD);
	         Log.d(TAG, "#fide: "+fide);
	         // A reversal reuses the first ML_HEADER_SIZE characters of the previous gateway reply
	         // ahead of the pospad's SPDH text and records the last gateway receipt's transaction
	         // number, so both must come from an earlier pass of this loop.
	         if( msgSubType.equals("R")
	                  || msgSubType.equals("C")
	                  || msgSubType.equals("T")
	                  || msgSubType.equals("I"))
	            {
	            Log.d(TAG, "msgSubType = '"+msgSubType+"' ... reversing.");
	            isReversal = true;
	            if(msgSubType.equals("I"))
	               isChipReversal = true;
	            // reuse the ML header of the last gateway response
	            String reversalStr = resStr.substring(0, Base24SpdhMsg.ML_HEADER_SIZE) + pospadRequest;
	            spdhB24Msg = new Base24SpdhMsg(reversalStr);
	            Log.d(TAG, "the spdh portion is: " + pospadRequest);
	   	      spdhB24Msg.setMlField("MESSAGE TYPE", "0420");
	   	      spdhB24Msg.setSpdhField("MESSAGE SUBTYPE", msgSubType);
	   	      txnNumber = terminalReceipt.getTxnNumber();
	    	      }
	         // Every post carries merchantId as fid d; it starts as the fixed default and is
	         // replaced by any fid d the gateway returns.
	         spdhB24Msg.setFid("d", merchantId);
	         String requestStr = new String(spdhB24Msg.getBytes());
			   txn.set("spdh", requestStr);
			   Log.d(TAG, "About to call HttpPostRequest with txnXml:\n"+txn);
			   terminalReceipt = doHttpsPost(host, store_id, api_token, txn);
			   // The card type is taken here only while it is empty or the text "null"; the
			   // non-reversal branch below overwrites it with each answer's card type.
			   if(resCardType == null || resCardType.equals("") || resCardType.equalsIgnoreCase("null"))
			   	{
			   	resCardType = terminalReceipt.getCardType();
			   	Log.d(TAG, "Setting resCardType :" + resCardType);
			   	}
			   resStr = terminalReceipt.getMessage();
			   
	         Log.d(TAG, "Got resStr: \'"+resStr+"\'");
	         Log.d(TAG, "Got TipAmount:"+terminalReceipt.getTipAmount());
	         
	         // The gateway's tip is recorded when present; the text "null" counts as absent.
	         if(terminalReceipt.getTipAmount() != null
	         		&& ! terminalReceipt.getTipAmount().equals("null"))
	         	txnXml.put("TipAmount", terminalReceipt.getTipAmount());
	         
			   if(!isReversal)
			      {
			      Base24SpdhMsg resSpdhMsg;
			      // A batch close whose gateway message starts neither "9." nor "ML" gets a
			      // response built from its own request, with response code "007", fid g "APPROVED
			      // 000000" and fid U removed. Otherwise the SPDH part after the ML header is
			      // parsed, with ETX as the second argument.
			      if(command instanceof BatchClose
			      		&& ! terminalReceipt.getMessage().startsWith("9.")
			      		&& ! terminalReceipt.getMessage().startsWith("ML"))
			      	{
			      	Log.d(TAG, "BatchClose response from gateway.  Will fake spedResponse.");
			      	resSpdhMsg = new Base24SpdhMsg(spdhB24Msg.getBytes());
			      	resSpdhMsg.setSpdhField("RESPONSE CODE", "007");
			      	resSpdhMsg.setFid("g", "APPROVED 000000");
			      	resSpdhMsg.removeFid("U");
			      	}
			      else
			      	{
			      	Log.d(TAG, "About to create a Base24SpdhMsg from: '"+resStr.substring(Base24SpdhMsg.ML_HEADER_SIZE)+"'");
			      	resSpdhMsg = new Base24SpdhMsg(resStr.substring(Base24SpdhMsg.ML_HEADER_SIZE), new String(new char[]{(char)ETX}));
			      	}
			      b24ResCode = resSpdhMsg.getSpdhField("RESPONSE CODE");
			      b24ISOCode = terminalReceipt.getISO();
			      resTxnNumber = terminalReceipt.getTxnNumber();
			      resCardType = terminalReceipt.getCardType();
			      // fid d is removed before the response reaches the pospad and remembered as
			      // merchantId for later posts.
			      String resMerchantId = (String) resSpdhMsg.removeFid("d");
			      if(resMerchantId != null)
			      	{
			      	Log.d(TAG, "Got a fid_d in the response: '"+resMerchantId+"'");
			      	merchantId = resMerchantId;
			      	}
			      String b24ResStr = new String(resSpdhMsg.getBytes());
			      Log.d(TAG, "Got a b24resStr: '"+b24ResStr+"'");
			      // The pospad's reply is used after the try: one starting "9." is posted to the
			      // gateway on the next pass.
			      pospadRes = sped.request(b24ResStr);
			      txnXml.put("b24Response", b24ResStr);
			      Log.d(TAG, "Got a spedRes in inner loop of: '"+pospadRes+"'");
			      String responseCode = terminalReceipt.getResponseCode();
			      // Gateway response code "899" flags the following post as is_reseq, and any
			      // gateway transaction number is carried on later posts.
			      if(responseCode != null && responseCode.equals("899"))
			      	{
			      	Log.d(TAG, "Looks like this IS a reseq txn !!!");
			      	txn.set("is_reseq", "true");
			      	}
			      else
			      	txn.set("is_reseq", "false");
			      if(terminalReceipt.getTxnNumber() != null
			      		&& ! terminalReceipt.getTxnNumber().equals("null"))
			      	txn.set("txn_number", terminalReceipt.getTxnNumber());
			      }
				}
			catch (Exception e)
				{
			   Log.d(TAG, "Got an exception sending to host: \'"+e.getMessage()+"\'");
			   try
				   {
			   	Base24SpdhMsg dummyB24Res = new Base24SpdhMsg();
			   	dummyB24Res.setSpdhField("DEVICE TYPE", "0.");
			   	dummyB24Res.setSpdhField("TRANSMISSION NUMBER",transNum);
			   	dummyB24Res.setSpdhField("TERMINAL ID", terminalId);
			      dummyB24Res.setSpdhField("RESPONSE CODE", "801");
			      dummyB24Res.setSpdhField("TRANSACTION CODE", transCode);
			      dummyB24Res.setSpdhField("MESSAGE TYPE", msgType);
			      dummyB24Res.setSpdhField("MESSAGE SUBTYPE", msgSubType);
			      dummyB24Res.setFid("g", " =");
			      dummyB24Res.setFid("h", "0000000000");
				   } catch (Exception e2)
					   {
					   Log.d(TAG, "Got an error creating dummy b24Res : " + e2.getMessage());
					   Log.d(TAG, "transmissionNo: "+transNum);
					   Log.d(TAG, "transactionCode: "+transCode);
					   Log.d(TAG, "terminalID: "+terminalId);
					   }
			   // The failure is classified by what was received: a gateway message starting
			   // "Input/Output Error" gives NETWORK_CONNECTION_ERR, a receipt with complete
			   // "false" gives BAD_DATA_SENT_TO_HOST_ERR, and anything else gives HOST_SYSTEM_ERR.
			   // Then "97" is sent and its reply stored as SpedResponse.
			   if(resStr != null && resStr.startsWith("Input/Output Error"))
			   	currentErrorCode = TerminalException.NETWORK_CONNECTION_ERR;
			   else
				   if(terminalReceipt != null && "false".equals(terminalReceipt.getComplete()))
				   	{
						Log.d(TAG, "Got a bad spdh msg: \'"+e.getMessage()+"\'");
				   	currentErrorCode = TerminalException.BAD_DATA_SENT_TO_HOST_ERR;
				   	}
				   else
				   	currentErrorCode = TerminalException.HOST_SYSTEM_ERR;
				      
			   pospadRes = sped.request("97");
			   txnXml.put("HasException", "true");
			   txnXml.put("SpedResponse", pospadRes);
	         return command.updateReceiptMap(txnXml, terminalReceipt);
				}
			if(!isReversal)
				{
				// a new SPDH request from the pospad goes back to the gateway
				pospadRequest = pospadRes;
				if(pospadRequest.startsWith("9."))
					continue;
				}
			Log.d(TAG, "Got out of inner while loop w/ res: '"+pospadRes+"'");
			// After a reversal is posted, the loop waits one second and exits with pospadRes
			// unchanged, which is the pospad reply from the previous pass.
			if(isReversal)
				{
				Log.d(TAG, "Sleep for as sec");
				Thread.sleep(1000);
				Log.d(TAG, "Awake");
				}
			else
				{
				// For a pre-auth, a reply starting "011" keeps its text from index 4 on as
				// EmvCompletionData011; a reply starting "001" stores seven empty fields joined by
				// FS, which is six FS characters.
				if(command instanceof CreditPreAuth)
					{
					if(pospadRes.startsWith("011"))
						{
						Log.d(TAG, "Looks like we have a Emv Preauth");
						txnXml.put("EmvCompletionData011", pospadRes.substring(4));
						}
					else if(pospadRes.startsWith("001"))
						{
						String tempStr[] = new String[7];
						Arrays.fill(tempStr, "");
						char fs[] = new char[]{(char)FS};
						txnXml.put("EmvCompletionData011", TextUtils.join(new String(fs), tempStr));
						}
					}
				// A "99" reply that is neither "9." nor a retry code becomes the final candidate.
				// With a retry code, "98" is sent and its reply becomes the next request, with
				// is_retry true.
				String nextRequest = sped.request("99");
				Log.d(TAG, "After inner loop got spedRes: '"+nextRequest+"'");
				Log.d(TAG, "Just before retry test");
				boolean retryCode = false;
				if(! nextRequest.startsWith("9."))
					retryCode = isRetryCode(nextRequest.substring(0, 3));
				if(! nextRequest.startsWith("9.") && ! retryCode)
					{
					pospadRes = nextRequest;
					nextRequest = pospadRequest;
					}
				else
					{
					Log.d(TAG, "Looks like we'll be sending another xml");
					if(retryCode)
						{
						Log.d(TAG, "Looks like a retry before retry");
						Log.d(TAG, "About to manually request a retry.");
						nextRequest = sped.request("98");
						Log.d(TAG, "About to set <is_retry> element to true.");
						txn.set("is_retry", "true");
						}
					pospadRes = nextRequest;
					}
				Log.d(TAG, "After retry test.");
				// The loop ends for a batch close answered "006" or "007", or for any reply
				// starting "099", "307", "051" or "052". Otherwise it repeats; when the "99" reply
				// was not a new request, the request posted again is the one from this pass.
				if(command instanceof BatchClose && (pospadRes.startsWith("006") || pospadRes.startsWith("007")))
					Log.d(TAG, "Breaking because the batch close is complete");
				else if(! pospadRes.startsWith("099") && ! pospadRes.startsWith("307")
						&& ! pospadRes.startsWith("051") && ! pospadRes.startsWith("052"))
					{
					pospadRequest = nextRequest;
					continue;
					}
				}
			Log.d(TAG, "Got out of outer loop with spedRes: '"+pospadRes+"'");
			txnXml.put("SpedResponse", pospadRes);
			return command.updateReceiptMap(txnXml, terminalReceipt);
			}
		}

	private boolean isRetryCode(String resCode)
		{return retryCodes.contains(resCode);}
	   
   /**
    * Logs only after setDebugMode(true); debugMode is static, so the setting applies to every
    * instance.
    */
   public static void tdAppendln(String str){
      if(debugMode == true)
         Log.d(TAG,str);
   }

   public static void tdAppend(String str){
      if(debugMode == true)
         Log.d(TAG,str);
   }
      
   /**
    * Sends a GetTrack2 command to the Terminal.  The handlers are called
    * when the command completes.
    * @see TerminalStatusHandler
    * @see TerminalReceiptHandler
    * @see TerminalDisplayHandler
    */
   public void doGetTrack2()
      {
      // Goes through executeTerminalCommand with reset on, so the pospad is polled with "97" after
      // the track is reported.
      GetTrack2 cmd = new GetTrack2();
      executeTerminalCommand(new TerminalCommand(this, cmd));
      }
   /**
    * Reads the track outside doTransaction: it refuses while a transaction runs or after close,
    * and it sends a receipt with a null track when sped is null or the read fails. It does not
    * call the completion handler.
    */
   private void doGetTrack2_old_method() throws Exception
      {
      if(transactionInProgress)
         throw new TerminalException("Cannot send transaction because another transaction is in progress.", TerminalException.CONCURRENT_TRANSACTION_ERR);
      if(isClosed)
         throw new TerminalException("Sped closed.", TerminalException.SPED_CLOSED_ERR);
      
      transactionInProgress = true;
      transCompletedCallBackCalled = false;
      String str = null;
      TerminalReceipt terminalReceipt = new TerminalReceipt();
      if(sped != null)
         {
         try
            {
            Log.d(TAG, "About to get track2 in public getTrack2()");
               str = ";"+getTrack2String()+"?";
            Log.d(TAG, "Got the track2: " + str);
            }
         catch(TerminalException e)
            {
            terminalReceipt.setErrorCode(e.getErrorCode());
            terminalReceipt.setErrorMessage(e.getMessage());
            }
         catch(Exception e)
            {}
         }
      terminalReceipt.setTrack2(str);
      termReceiptCallBack.processReceipt(terminalReceipt);
      transactionInProgress = false;
      Log.d(TAG, "Finished public getTrack2()");
      }
   private String getTrack2String() throws Exception
      { return sped.getTrackData(2);}

   /**
    * Card number "M", or "C" or "D" for surcharge and cash-back purchases, comes back unchanged as
    * an entry marker. A four-character expiry is swapped end for end, "1225" becoming "2512", so
    * number "12345678" with empty discData gives "M12345678=2512?". The prefix becomes ";" with
    * discretionary data or a looked-up card on swipe entry. A missing number or expiry gives "".
    */
   private String getManualTrack2(Command command, String cardNumber, String cardExpDate, String discData)
   	{
   	String track2 = "";
   	Log.d(TAG, "Got a pan of: " + cardNumber);	
   	 
   	boolean emvComplete = false;

   	if(cardNumber.trim().equals("") || cardExpDate.trim().equals(""))
         {
         cardNumber = command.getCardNumber();
         cardExpDate = command.getCardExpDate();
         // handle preStripe for debits
         if(cardNumber != null && cardNumber.equalsIgnoreCase("M"))
            return "M";
         else if((cardNumber != null && cardNumber.equalsIgnoreCase("C") && command instanceof SurchargePurchase))
            return "C";
         else if((cardNumber != null && cardNumber.equalsIgnoreCase("D") && command instanceof SurchargePurchase))
            return "D";  
         else if((cardNumber != null && cardNumber.equalsIgnoreCase("D") && command instanceof CashBackPurchase))
            return "D";
         else if((cardNumber != null && cardNumber.equalsIgnoreCase("C") && command instanceof CashBackPurchase))
            return "C";
         if(cardExpDate != null && cardExpDate.length() == 4)
            cardExpDate = cardExpDate.substring(2,4) + cardExpDate.substring(0,2);
   		Log.d(TAG, "Got pan passed in by user.");
         }
   	else
   		{
   		Log.d(TAG, "Got pan from emv completion lookup");
   		emvComplete = true;
   		}
		if(cardNumber != null && cardExpDate != null)
			{
   		String trackBeginning = "M";
			if ((discData != null && ( ! discData.equals("")))
					|| (emvComplete && panEntry.equalsIgnoreCase("S")))
				trackBeginning = ";";
			track2 = new StringBuilder(trackBeginning).append(cardNumber).
						 append("=").append(cardExpDate).append(discData).append("?").toString();
			}
   	return track2;
   	}
   /**
    * With both arguments null, it reads track 2 from the pospad and switches dispLang when the
    * card's language digit differs from termLang. Otherwise the two halves of the four-character
    * expiry are swapped, so "12345678" and "2512" give "M12345678=1225".
    */
   private String getTrack2String(String cardNum, String cardExpDateYYYYMM) throws Exception
      {
      String track2Str;
      if(cardNum == null && cardExpDateYYYYMM == null)
      	{
      	track2Str = getTrack2String();
          int cardLang = getCardLang(track2Str);
          if(termLang != cardLang)
             {
             dispLang = cardLang;
             }
      	}
      else
         track2Str = new String("M"+cardNum+"="+cardExpDateYYYYMM.substring(2, 4)+cardExpDateYYYYMM.substring(0, 2));
      Log.d(TAG, "The track2Str is now: "+track2Str);
      return track2Str;
      }
   /**
    * The language is the last character, or the one before a trailing "?", so ";123=25121?" gives
    * 1; any parse failure becomes TRACK2_PARSE_ERR.
    */
   private int getCardLang(String track2) throws Exception
      {
      try
         {
         int end = track2.length();
         int lang;
         // if last char is ? get lang from end - 2 to end - 1
         if ( track2.endsWith("?"))
             lang =  Integer.parseInt(track2.substring(end - 2, end - 1));
         else
             lang =  Integer.parseInt(track2.substring(end - 1));    
         return lang;
         }
      catch(Exception e)
         {throw new TerminalException("Cannot determine card language:"+track2, TerminalException.TRACK2_PARSE_ERR);}
      }

   /**
    * A cached last4 wins. A value of six digits, stars and four digits is returned unchanged.
    * Otherwise anything from "=" on is dropped and the last four characters are returned, so
    * "12345678=2512" gives "5678". Four characters or fewer come back whole, and null or empty
    * give "".
    */
   private String getFirst4Last4(String track2)
      {
      Log.d(TAG, "track2 is: " + track2);
      if (!last4 .equals(""))
      	{
      	Log.d(TAG, "Returing last4 :" + last4);
      	return last4;
      	}
      StringBuffer sbf = new StringBuffer();
      if( track2 != null && ( ! track2.equals("")))
         { 
      	if(track2.matches("\\d{6}\\*+\\d{4}"))
      		{
      		Log.d(TAG, "Returing first6last4 :" + track2);
      		return track2;
      		}
      	int tempInt = track2.indexOf("=");
      	if(tempInt != -1)
	      	 {
	         track2 = track2.substring(0, tempInt);
	         Log.d(TAG, "track2 is now: " + track2);
      	 	}
      int track2Length = track2.length();
      if(! (track2Length < 5))
      	{
	         sbf.append(track2.substring(track2Length - 4, track2Length));
	         Log.d(TAG, "Returning final track2 of: " + sbf.toString());
	         return sbf.toString();      
      	}
      else
      	{
         Log.d(TAG, "Returning a short track2 :" + track2);
         return track2;      
      	}
         }
      else
         return sbf.toString();      
      }

	/**
	 * The HttpsPostRequest, carrying a User-Agent of UserAgent plus ApiVersion, is created inside
	 * doPrivileged so it runs with this class's permissions. Any failure there is rethrown as a
	 * TerminalException, and the receipt of the created request is returned.
	 */
	private Receipt doHttpsPost(String host, String store_id, String token,
			Transaction txn) throws Exception {
		Log.d(TAG, "Posting with user agent: " + UserAgent + " " + ApiVersion);
		HttpsPostRequest hpr;
		try {
			hpr = (HttpsPostRequest) AccessController
					.doPrivileged(new PrivilegedAction() {
						public Object run() {
                     String [] keys = new String [] {"User-Agent" };
                     String [] vals = new String [] {UserAgent + " " + ApiVersion};
							
							Log.d(TAG, "keys is length: " + keys.length + " val is length: "+vals.length);
							return new HttpsPostRequest(host, store_id,
									token,
									keys,
									vals, txn);
						}
					});
		} catch (Exception e) {
			if (e instanceof IOException) {
            throw new TerminalException("Problem connecting to network:"+e.getMessage(), TerminalException.NETWORK_CONNECTION_ERR);
         }
			else
				throw new TerminalException("Problem sending transaction:"+e.getMessage(), TerminalException.UNKNOWN_ERR);
         }
		return hpr.getReceipt();
	}

   
   /**
    * Sends a batch close transaction to the Terminal.  The handlers are called
    * when the command completes.
    * @see TerminalStatusHandler
    * @see TerminalReceiptHandler
    * @see TerminalDisplayHandler
    */
   public void doBatchClose()
      {
      // Goes through executeTerminalCommand with reset on, so the gateway exchange runs in sendTxn
      // with a batch close's own exit rules.
      BatchClose cmd = new BatchClose();
      executeTerminalCommand(new TerminalCommand(this, cmd));
      }

   /**
    * Posts a batch close straight to the gateway without the pospad, then calls the receipt,
    * display and completion handlers itself, bypassing the guard flags.
    */
   private void doBatchClose_old_method()
      {
      transactionInProgress = true;
      JavaAPI.BatchClose batchClose = new JavaAPI.BatchClose(getTerminalId());
      TerminalReceipt receipt = new TerminalReceipt();
      receipt.setTransType(String.valueOf(Terminal.TC_BATCHCLOSE));
      receipt.setTerminalId(getTerminalId());
      try
         {
         termDisplayCallBack.processDisplay("Processing...");
         Receipt batchCloseReceipt = doHttpsPost(host, store_id, api_token, batchClose);
         String bankTotals = batchCloseReceipt.getBankTotals().toString();
         receipt.setBankTotals(batchCloseReceipt.getBankTotals());
         receipt.setMessage(bankTotals);
         } 
      catch (Exception e)
         {
         TerminalException te = (TerminalException) e;
         receipt.setErrorCode(te.getErrorCode());
         receipt.setErrorMessage(te.getMessage());
         } 
      transactionInProgress = false;
      termReceiptCallBack.processReceipt(receipt);
      termDisplayCallBack.processDisplay("Finished.");
      termTransactionCompletedCallBack.processTransactionCompleted();
      }

   /**
    * Stores the status and forwards it only when a status handler is set.
    */
   public void setStatus(int status)
		{
		this.status = status;
		if(termStatusCallBack != null)
		   termStatusCallBack.processStatus(status);
		}
   
   public void setTipType(int tipType)
      {this.tipType = tipType;}

   public int getTipType()
      {return this.tipType;}

   
   /**
    * Before the first successful initialize only the flag is stored; afterwards a Tip command
    * switches the pospad, without the post-command reset.
    */
   public void setTip(boolean tip)
      {
      this.tip = tip;
      if(hasBeenInited)
         {
         Tip tipCommand = new Tip(tip);
         executeTerminalCommand(new TerminalCommand(this, tipCommand), false);
         }
      }
   
   
   public boolean getTip()
      {return this.tip;}
   
   /**
    * Null or blank gives null; anything else is parsed as an integer count of cents.
    */
   private static String dollarize(String amount)
      {
      if (amount == null || amount.trim().equals(""))
         return null;
      else
         return Terminal.dollarize(Integer.parseInt(amount));
      }

   /**
    * Puts a dot before the last two digits, so 266 gives "2.66" and 12345 gives "123.45"; shorter
    * values are first passed through StringFormatter.zeroFill with width 3.
    */
   private static String dollarize(int i)
      {
      StringBuffer sbf = new StringBuffer(String.valueOf(i));
      if(sbf.toString().length() < 3)
         sbf = new StringBuffer(StringFormatter.zeroFill(sbf.toString(), 3));
      sbf.insert((sbf.length() - 2), ".");
      return sbf.toString();
      }
   
   /**
    * Entry point registered with the pospad in initialize and reconnectSped. Each message is
    * recorded in the running command's receipt map. A null message ends the transaction with
    * SPED_CLOSED_ERR: a receipt is reported, and then completion is reported without the reset
    * poll.
    */
   public void processResponse(String pospadResponse)
      {
      Log.d(TAG, "Got a pospad msg of: \'" + pospadResponse + "\'");
      Map respMap = new LinkedHashMap();
      respMap.put("SpedResponse", pospadResponse);
      TerminalReceipt receipt;
      this.spedTransaction.updateReceiptMap(respMap, null);
      if(pospadResponse == null)
         {
         respMap.put("HasException", "true");
         currentErrorCode = TerminalException.SPED_CLOSED_ERR;
         receipt =  new TerminalReceipt();
         receipt.fill(respMap);
         Log.d(TAG, "About to callTermProcessReceiptCallBack from processReponse");
         callTermProcessReceiptCallBack(receipt);
         Log.d(TAG, "Can ignore the rest of the data and call terminal ready.");
         this.requireReset = false;
         callTermTransactionCompletedCallBack();
         }
      }
   
   /**
    * Forwards the cancel to the pospad when one exists and changes no state of this class.
    */
   public void cancel()
   	{
   	if(sped != null)
   		sped.cancel();
   	Log.d(TAG, "Finished cancelling");
   	}

   protected void setApplicationType(int applicationType)
   	{this.applicationType = applicationType;}
   
   /**
    * Re-reads the pospad serial; returns the new terminalId, or null when no id could be
    * determined.
    */
   public String checkSped()
   	{
   	try
	   	{
   		setTerminalId();
         return terminalId;
	   	} catch (Exception e)
      		{return null;}
   	}
   
	/**
	 * Reads the terminal id on its own thread; failures are only logged.
	 */
	class TerminalIdRetriever extends Thread 
		{
		public void run() 
			{
			try {setTerminalId();} 
			catch (Exception e) {Log.d(TAG, "In got an error in TerminalIdRetriever: "+e.getMessage()); }
			}
		}
	
	/**
	 * Waits one second, then up to nine more one-second checks while terminalId is null; if it is
	 * still null after about ten seconds, it calls close.
	 */
	class SpedReadyTimer extends Thread 
		{
		public void run() 
			{
			try
			   {
			   Thread.sleep(1000);
			   Log.d(TAG, "Finished sleeping.");
			   if(terminalId == null)
			      {
			      Log.d(TAG, "About to sleep...");
			      int tryCount = 1;
			      while(terminalId == null && tryCount < 10)
			         {Thread.sleep(1000); tryCount++;}
			      if(terminalId == null)
			         {
			         Log.d(TAG, "About to close sped...");
			         close();
			         Log.d(TAG, "Sped has been closed");
			         }
			      }
			   } 
			catch (Exception e)
			   {Log.d(TAG, "Got an error waiting for sped to connect :"+ e.getMessage());}
			}
		}

   /**
    * Sets the number of seconds to wait after a transaction completes before the terminal
    * is reset.  Values below 1 use 5 seconds.
    * @param seconds
    */
   public void setTransactionCompleteWait(int seconds)
   	{
   	transactionCompleteWait = seconds < 1 ? 5 : seconds;
   	}

   /**
    * Sets the debug mode for the Terminal.  If true, additional logging messages for debugging will print.
    * @param debug the debug mode.
    */
   public static void setDebugMode(boolean debug)
   	{debugMode = debug;}
   
   /**
    * Returns the version of this API
    * @return the version
    */
   public static String getVersionNumber()
   	{return VERSION_NUMBER;}
   
   
   public void setSaf(boolean saf)
   	{this.saf = saf;}
	
   /**
    * Splits the safAction reply on FS. With at least four fields, field 2 is the count; with at
    * least eight, fields 4, 6 and 7 give PAN, the amount in cents ("1500" becomes "15.00") and
    * auth code; field 8 is echo data. A first field other than "099" records POSPAD_ERR with that
    * field as message, and nothing happens when sped is null.
    */
   public void doSafAction(String action, TerminalReceipt receipt)
		{
		if(sped != null)
			{
			String safRes = sped.safAction(action);
			String[] safParts = safRes.split(fidStr);
			if(safParts.length > 3)
				{
				receipt.setSafCount(safParts[2]);
				if(safParts.length > 7)
					{
					receipt.setPan(safParts[4]);
					receipt.setAmount(dollarize(safParts[6]));
					receipt.setAuthCode(safParts[7]);
					}
				Log.d(TAG, "After auth code");
				if(safParts.length > 8)
					receipt.setEchoData(safParts[8]);
				}
			if(! safParts[0].equals("099"))
				{
				currentErrorCode = TerminalException.POSPAD_ERR;
				receipt.setErrorCode(TerminalException.POSPAD_ERR);
				receipt.setErrorMessage(safParts[0]);
				}
			}
		}
	
	
	/**
	 * Resets the terminal, which ends what it was doing, and shows CANCELLED.
	 */
	public void doCancel() throws Exception
		{
		// Cancels on the pospad, then shows the CANCELLED text in the current display language
		// through the display handler.
		doMagCancel();
		display(msgCancelledDisplay, dispLang);
		}
	public void doMagCancel()
		{cancel();}
	public String getTransactionType(Command command) {return command.getTransCode();}
	
	
	}
