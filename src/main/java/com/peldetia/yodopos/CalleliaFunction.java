package com.peldetia.yodopos;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.callelia.terminal.TerminalEventsHandler;
import com.callelia.terminal.TerminalReceipt;
import com.callelia.terminal.TerminalService;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.List;

/**
 * Connects the Callelia terminal service to a Lua function named "Callelia" and receives the
 * terminal's connection and transaction events.
 */
public class CalleliaFunction implements TerminalEventsHandler, com.naef.jnlua.NamedJavaFunction {
	
	private static final String TAG = "com.example.EtrinAndroid.MainActivity";
	
	private TerminalReceipt localReceiptCopy = null;
	
	private boolean terminalCreated		= false;
	private boolean terminalConnected 	= false;
	private boolean terminalReady 		= false;
	
	private TerminalService terminalService = null;
	private TerminalServiceConnection terminalConn 	= null;
	
	private boolean tip = false;
	
    private static final String calleliaHost = "esqa.callelia.com";
    private static final String  storeId = "YOUR_STORE_ID";
    private static final String apiToken = "YOUR_API_TOKEN";
    

	
	
	// *********************************************************************************
    // INITIALIZE/START/STOP TERMINAL SERVICE AND BROADCAST RECEIVER METHODS
    // *********************************************************************************
	
    private void bindTerminalService() {
    	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		Intent terminalIntent = new Intent(activity, TerminalService.class);
	    terminalConn = new TerminalServiceConnection();
	    // BIND_AUTO_CREATE: binding creates the service if it is not running. The result arrives in
	    // TerminalServiceConnection.
	    CoronaEnvironment.getApplicationContext().bindService(terminalIntent, terminalConn, Context.BIND_AUTO_CREATE);
    }
    
	/**
	 * Start the SPED Terminal Service
	 */
	private void startTerminalService() {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		Intent terminalIntent = new Intent(activity, TerminalService.class);
		terminalIntent.putExtra("DEBUG", true);
		CoronaEnvironment.getApplicationContext().startService(terminalIntent);
	}
	
	/**
	 * Stop the SPED Terminal Service
	 */
	private void stopTerminalService() {
		// terminalService must be non-null here. It becomes null after a disconnect or a failed bind.
		terminalService.disconnect();
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		Intent terminalIntent = new Intent(activity, TerminalService.class);
		CoronaEnvironment.getApplicationContext().stopService(terminalIntent);
	}
	
	final private void onSpedCreated() {	
		try {
			// Any failure from initialize is swallowed, so callers get no signal.
			terminalService.initialize();
		} catch (Exception e) {}
	}
	
	
	// *********************************************************************************
    // CALLELIA TERMINAL TERMINAL SERVICE CONNECTION
    // *********************************************************************************
	
	class TerminalServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			final AlertDialog alertDialog =  new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity()).create();
			alertDialog.setTitle("1");
			alertDialog.setMessage("onServiceConnected");
			alertDialog.show();
			try {
				// The binder must be a TerminalService.TerminalBinder. If the cast or the setup
				// throws, terminalService is reset to null, so later handlers see no service.
				terminalService = ((TerminalService.TerminalBinder)service).getService();
				onTerminalServiceBinded();
			} catch(Exception e) {
				Log.d(TAG, e.getMessage());
				terminalService = null;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing terminalService makes the null checks in the other handlers skip work after the
			// service goes away.
			terminalService = null;
		}
	}
	
	/**
	 * After binding to the Terminal Service,
	 * configure it with the first terminal address
	 * and the store settings, then connect.
	 */
	public void onTerminalServiceBinded() {
		if(terminalService != null) {
			List<String> btAddresses = terminalService.getTerminalAddresses();
			if(btAddresses != null) {
				// Only the first listed terminal address is used.
				String btAddress = btAddresses.get(0);
				terminalService.setBluetoothAddress(btAddress);
				terminalService.setHost(System.getProperty("callelia.host", calleliaHost));
				terminalService.setStoreId(storeId);
				terminalService.setApiToken(apiToken);
				// 120 * 1000 = 120000.
				terminalService.setSocketTimeout(120 * 1000);
				// The handler is registered before connect, so the connect events reach this
				// object.
				terminalService.setEventHandler(this);
				terminalService.connect();	
			}
		}
	}
	
	
	 // *********************************************************************************
    // CALLELIA TRANSACTION RESPONSES
    // *********************************************************************************
	
	@Override
	public void processReceipt(TerminalReceipt receipt) {
		
	}

	@Override
	public void processDisplay(String message) {
	}
	
	@Override
	public void processStatus(int status) {
		
	}
	
	//Transaction has been Completed
	@Override
	public void processTransactionCompleted() {
		try {
			if(!terminalCreated) {
				// Once a transaction has completed, terminalConnected no longer calls initialize
				// on later connects.
				terminalCreated = true;
			}
			if(localReceiptCopy != null) {
				localReceiptCopy = null;
			} 
			
		} catch(Exception e) {
			
		}
	
	}
	
	private void generateNewOrderId() {
		long millisecondTime = System.currentTimeMillis();
		long sencondTime = millisecondTime/1000;
	}
	
	// *********************************************************************************
    // CALLELIA TERMINAL TERMINAL CONNECTION/SPED/LIFECYCLE EVENT HANDLERS
    // *********************************************************************************
	
	@Override
	public void terminalConnected() {
		terminalConnected=true;
		final AlertDialog alertDialog =  new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity()).create();
		alertDialog.setTitle("1");
		alertDialog.setMessage("terminalConnected");
		alertDialog.show();
		// initialize runs on each connect until a transaction has completed.
		if(!terminalCreated) {
			//Initialize the terminal once it is connected
			try {
				if(terminalService != null) {
					terminalService.initialize();
				}
			} catch(Exception e) {
				
			}
		}
	}

	@Override
	public void terminalDisconnected() {
		terminalConnected=false;
	}
	
	private void sendEmailReceipt(TerminalReceipt receipt) {
	
	}
	
	// return name by which this function will be called in the lua script
				@Override
				public String getName() {
					return "Callelia";
				}
				

				/**
				 * Shows the "start" dialog with the title. Lua runs on the runtime thread, which has
				 * no looper: the dialog is made on the UI thread.
				 */
				private static void showStartDialog(final String title) {
					CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							final AlertDialog alertDialog =  new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity()).create();
							alertDialog.setTitle(title);
							alertDialog.setMessage("start");
							alertDialog.show();
						}});
				}

				public int invoke(LuaState luaState) {


					try {
						// A non-numeric first argument throws here. The catch below turns that
						// into the "error" string.
						luaState.checkNumber(1);
						showStartDialog("0");
						final CoronaRuntimeTaskDispatcher dispatcher =  new CoronaRuntimeTaskDispatcher(luaState);
						CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
						// The task is posted from the UI thread to the Corona runtime thread,
						// where Lua may be called.
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Post a task to the Corona runtime thread where Lua can be safely called.
								CoronaRuntimeTask task = new CoronaRuntimeTask() {
									@Override
									public void executeUsing(CoronaRuntime runtime) {
										try {

											startTerminalService();
											bindTerminalService();

											showStartDialog("1");
											
										}
										catch (Exception ex){

											ex.printStackTrace();
										}


									}
								};
								dispatcher.send(task);
							}});
						// "done" is pushed right after posting, before the task has run.
						luaState.pushString("done");
					}catch (Exception ex) {
						luaState.pushString("error");
						ex.printStackTrace();
					}
					return 1;
				}
	
	
}
