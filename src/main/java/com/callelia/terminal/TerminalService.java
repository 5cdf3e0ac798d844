package com.callelia.terminal;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ingenico.pclservice.PclService;
import com.ingenico.pclutilities.PclUtilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nst.terminal.BatchClose;
import nst.terminal.CashBackPurchase;
import nst.terminal.Command;
import nst.terminal.CreditPreAuth;
import nst.terminal.CreditPreAuthCompletion;
import nst.terminal.ForcePost;
import nst.terminal.IndependentRefund;
import nst.terminal.Initialization;
import nst.terminal.Purchase;
import nst.terminal.PurchaseCorrection;
import nst.terminal.Refund;
import nst.terminal.SurchargePurchase;
import nst.terminal.Terminal;
import nst.terminal.TerminalCommand;
import nst.terminal.TerminalDisplayHandler;
import nst.terminal.TerminalReceiptHandler;
import nst.terminal.TerminalStatusHandler;
import nst.terminal.TerminalTransactionCompletedHandler;

/**
 * Implements the four Terminal handler interfaces so that onSocketReady() can register this
 * service itself as display, receipt, completion and status handler. Only completion and receipt
 * events are passed on to terminalEventCallback; status and display are only logged.
 */
public class TerminalService extends Service implements TerminalDisplayHandler, TerminalReceiptHandler,
		TerminalTransactionCompletedHandler, TerminalStatusHandler {
	private static final String TAG = "com.callelia.terminal.TerminalService";

	/**
	 * Also the pause onSocketReady() takes after starting both stream threads and before handing
	 * their streams to Terminal.
	 */
	public static final long RETRY_TIMER = 500L;
	/**
	 * Delay before the scheduled thread in connectToBridge() asks PclService for the bridge and
	 * wakes the waiting caller.
	 */
	private static final long BRIDGE_WAIT_TIME = 500L;
	/**
	 * Delay before onBridgeAdded() starts socket acquisition, counted from when connectToBridge()
	 * wakes up.
	 */
	private static final long CONNECT_WAIT_TIME = 700L;

	/**
	 * Gates most of the debug logging. It starts true and is replaced by the DEBUG extra at the
	 * end of a successful onStartCommand().
	 */
	private boolean debug = true;
	/**
	 * Pairing file name given to PclUtilities and put in the intents that start and bind
	 * PclService.
	 */
	private static String IcmpPairingFile = "pairing_file.txt";
	/**
	 * Local port used both for the PclService bridge in connectToBridge() and for the socket
	 * NetworkSocketTask opens on 127.0.0.1.
	 */
	private static int PospadPort = 9599;
	/**
	 * Static, so shared by every instance. onSocketReady() sets it after the first full wiring of
	 * Terminal, and onStartCommand() clears it. It decides between the first wiring and
	 * reconnectSped(), and whether a disconnect state tears sockets down.
	 */
	private static boolean spedCreated = false;
	/**
	 * Static flag that makes the CONNECTED branch of onPclServiceStateChanged() run once, until
	 * any other state clears it again.
	 */
	private static boolean spedConnected = false;
	
	/**
	 * Set from the Bluetooth check in onStartCommand(). TerminalBinder refuses to hand out the
	 * service while it is false.
	 */
	private boolean bluetoothStarted = false;
	/**
	 * Set through setBluetoothAddress(); connect() does nothing and returns false while it is
	 * null.
	 */
	private String bluetoothAddress = null;
	/**
	 * host, storeId, apiToken and ecrNo are kept here so that onSocketReady() can push them into
	 * Terminal again when it first wires a socket. The setters also pass them on immediately.
	 */
	private String host = null;
	private String storeId = null;
	private String apiToken = null;
	private String ecrNo = null;

	/**
	 * Created only in onStartCommand() when Bluetooth is enabled.
	 */
	private Terminal terminal = null;
	/**
	 * Current socket task. acquireSocket() replaces it once it is no longer pending, and
	 * disconnectSockets() or a failed acquisition clears it.
	 */
	private NetworkSocketTask socketThread = null;
	/**
	 * Pipe thread that forwards what Terminal writes out to the socket.
	 */
	private IOStreamThread appToSped = null;
	/**
	 * Pipe thread that forwards what arrives on the socket into the stream Terminal reads.
	 */
	private IOStreamThread spedToApp = null;
	/**
	 * Monitor used for several wake-ups. connectToBridge() waits on it for the bridge thread, and
	 * the bridge thread, disconnectSockets() and stream threads ending their loop all notify it.
	 */
	private Object streamLock = new Object();
	/**
	 * acquireConnection() waits on this monitor, and onSocketReady() notifies it once Terminal has
	 * its streams.
	 */
	private Object socketLock = new Object();
	private PclUtilities pclUtilities;
	private PclService pclService;
	private StateReceiver stateReceiver;
	private PclServiceConnection pclServiceConnection;

	private final IBinder terminalBinder = new TerminalBinder();
	private TerminalEventsHandler terminalEventCallback = null;
	private Timer keepAliveTimer = null;
	private KeepAliveTask keepAliveTask = null;
	/**
	 * Kept across pauses of the timer. setKeepAlive(0) zeroes it, so code that only pauses
	 * keep-alive writes the saved value back, and a later setKeepAlive(keepAliveInterval) can
	 * restart it.
	 */
	private int keepAliveInterval = 0;
	/**
	 * Read timeout in ms for each new socket: 3 * 60 * 1000 = 180000. Changing it affects only
	 * sockets opened afterwards.
	 */
	public int socketTimeout = 3 * 60 * 1000;
	
	/**
	 * Command waiting to be sent. The transaction methods set it before connecting and
	 * processTransactionCompleted() clears it. The keep-alive task reads it from its timer thread
	 * to choose between sending and disconnecting.
	 */
	private volatile Command command;
	/**
	 * Last receipt converted in processReceipt().
	 */
	private TerminalReceipt transactionReceipt;
	/**
	 * Wrapper around command that was last handed to Terminal by executeCommand().
	 */
	private TerminalCommand termCommand;

	/**
	 * Regular expression per field name, used by validateInput(). onStartCommand() refills it, so
	 * it stays empty until the service has started with Bluetooth on.
	 */
	private static Map fieldPatterns = new HashMap();
	private boolean tip;
	/**
	 * Set by the overloads that take extra parameters. doTransaction_low() attaches it to the
	 * command it built and then clears it.
	 */
	private Map extraParams = null;

	/**
	 * Returned from onBind(). getService() only succeeds once onStartCommand() has found Bluetooth
	 * enabled, so clients must start the service before they use the binder.
	 */
	public class TerminalBinder extends Binder {
		public TerminalService getService() throws Exception {
			if (!bluetoothStarted) {
				throw new TerminalException(TerminalException.BLUETOOTH_NOT_ENABLED);
			}
			return TerminalService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return terminalBinder;
	}

	/**
	 * disconnect() copes with an earlier disconnect: the unbind and unregister steps skip
	 * themselves when their objects are already null.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroying TerminalService");
		disconnect();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// getDefaultAdapter() returns null on a device without Bluetooth, and that case counts the
		// same as a disabled adapter.
		boolean enabled = BluetoothAdapter.getDefaultAdapter() != null
				&& BluetoothAdapter.getDefaultAdapter().isEnabled();
		bluetoothStarted = enabled;
		if(!enabled){
			if (debug) {
				Log.d(TAG, "Bluetooth is not enabled." );
			}
			// START_NOT_STICKY on both paths, so Android does not recreate the service by itself
			// after killing it.
			return Service.START_NOT_STICKY;
		}
		else {
			if (debug) {
				Log.d(TAG, "About to start Terminal service");
			}
			if (debug) {
				Log.d(TAG, "About to setup the PclUtilities for package:" + getPackageName());
			}
			pclUtilities = new PclUtilities(this, getPackageName(), IcmpPairingFile);

			terminal = new Terminal();
			// Both static flags are reset, so the next socket goes through the full wiring in
			// onSocketReady() instead of reconnectSped().
			spedCreated = spedConnected = false;
			fieldPatterns = new HashMap();
			fieldPatterns.put("order_id", "[a-zA-Z0-9 :@\\-\\.,_]{1,100}");
			fieldPatterns.put("cust_id", "[a-zA-Z0-9 :@\\-\\.,_]{1,100}");
			// Accepts either 13 to 25 digits or a single M, C or D.
			fieldPatterns.put("cc_num", "[0-9]{13,25}|[MCD]{1,1}");
			fieldPatterns.put("cc_expdate", "[0-9]{4,4}");
			// 1 to 7 digits, a dot and exactly two decimals. "12.50" passes, while "12.5" or "12"
			// turn into null in doTransaction_low().
			fieldPatterns.put("amount", "[0-9]{1,7}\\.[0-9]{2,2}");
			fieldPatterns.put("txn_no", "[_0-9\\-]{1,50}");
			fieldPatterns.put("ecom", "[0-9]{2,2}");
			fieldPatterns.put("auth_code", "[0-9a-zA-Z]{1,8}");
			// Read only after the setup above, which therefore still logs with the old value.
			// Bundle.getBoolean() gives false when the extra is absent.
			debug = intent.getExtras().getBoolean("DEBUG");
		}
		return Service.START_NOT_STICKY;
	}

	public void setBluetoothAddress(String address) {
		bluetoothAddress = address;
	}

	/**
	 * Terminal.setHost() is called on the class rather than on the terminal instance.
	 * onSocketReady() calls it again from the field when it first wires a socket.
	 */
	public void setHost(String host) {
		this.host = host;
		Terminal.setHost(host);
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
		Terminal.setStoreId(storeId);
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
		Terminal.setApiToken(apiToken);
	}

	public void setEcrNo(String ecrNo) {
		// terminal exists only after a start with Bluetooth enabled. Before that, this method and
		// setTransactionCompleteWait() reach a null terminal.
		this.ecrNo = ecrNo;
		this.terminal.setEcrNo(ecrNo);
	}

	public void setTransactionCompleteWait(int waitTime){
		this.terminal.setTransactionCompleteWait(waitTime);
	}

	/**
	 * Blocks in acquireConnection() until a socket is ready, then switches tip on or off. The tip
	 * type follows the flag: amount when true, none when false.
	 */
	public void setTip(boolean useTip) throws Exception {
		if (this.acquireConnection()) {
			Log.d(TAG, "socket is ready, about to change tip...");
			this.tip = useTip;
			this.terminal.setTip(useTip);
			this.terminal.setTipType(useTip ? Terminal.TIP_TYPE_AMOUNT : Terminal.TIP_TYPE_NONE);
		}
	}

	/**
	 * Returns false only when no Bluetooth address was set. Otherwise it returns true as soon as
	 * the steps are started, before PclService has bound or connected; the connection state
	 * arrives later through StateReceiver.
	 */
	public boolean connect() {
		if (bluetoothAddress == null){
			if(debug) {
				Log.e(TAG, "bluetoothAddress is empty");
			}
			
			return false;
		}
		
		if (debug) {
			Log.d(TAG, "Terminal service created.");
			Log.d(TAG, "BluetoothAddress: " + bluetoothAddress);
		}
		activateDevice();
		registerStateReceiver();
		startPclService();

		return true;
	}

	/**
	 * unbindPclService() closes the sockets and stream threads first, while PclService is still
	 * bound. Only then are the receiver unregistered and the service stopped.
	 */
	public void disconnect() {
		unbindPclService();
		unregisterStateReceiver();
		stopPclService();
	}

	/**
	 * Builds a fresh PclUtilities each time, replacing the one from onStartCommand(), and
	 * activates the companion with the configured address.
	 */
	private void activateDevice() {
		pclUtilities = new PclUtilities(this, getPackageName(), IcmpPairingFile);
		pclUtilities.ActivateCompanion(bluetoothAddress);
	}

	private void registerStateReceiver() {
		stateReceiver = new StateReceiver();
		Log.d(TAG, "Registering StateReceiver: " + stateReceiver.toString());
		// Only PclService state broadcasts are received; StateReceiver reads their "state" extra.
		IntentFilter filter = new IntentFilter("com.ingenico.pclservice.intent.action.STATE_CHANGED");
		registerReceiver(stateReceiver, filter);
	}

	private void unregisterStateReceiver() {
		if (stateReceiver != null) {
			Log.d(TAG, "Unregistering StateReceiver: " + stateReceiver.toString());
			unregisterReceiver(stateReceiver);
		}
		// Cleared so that a second call skips unregisterReceiver(), which throws for a receiver
		// that is not registered.
		stateReceiver = null;
	}

	private void startPclService() {
		if (debug) {
			Log.d(TAG, "StartPclService called...");
		}
		Intent serviceIntent = new Intent(this, PclService.class);
		serviceIntent.putExtra("PACKAGE_NAME", getPackageName());
		serviceIntent.putExtra("FILE_NAME", IcmpPairingFile);

		// startService() returns null when the service cannot be found, and binding is attempted
		// only when it returned a component.
		ComponentName cn = getApplicationContext().startService(serviceIntent);
		if (cn != null) {
			if (debug) {
				Log.d(TAG, "PclService Started");
			}
			bindPclService();
		}
	}

	private void stopPclService() {
		if (debug) {
			Log.d(TAG, "stopPclService called...");
		}
		Intent serviceIntent = new Intent(this, PclService.class);
		getApplicationContext().stopService(serviceIntent);
	}

	private void bindPclService() {
		if (debug) {
			Log.d(TAG, "bindPclService called...");
		}
		pclServiceConnection = new PclServiceConnection();
		if (debug) {
			Log.d(TAG, "pclServiceConnection is " + pclServiceConnection.toString());
		}
		Intent intent = new Intent(this, PclService.class);
		intent.putExtra("PACKAGE_NAME", getPackageName());
		intent.putExtra("FILE_NAME", IcmpPairingFile);

		// The binder arrives later in PclServiceConnection.onServiceConnected(). Only then does
		// pclService become usable by connectToBridge().
		bindService(intent, pclServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindPclService() {
		if (debug) {
			Log.d(TAG, "unbindPclService called...");
		}

		try {
			if (pclServiceConnection != null) {
				// The sockets go down before the unbind, and only when a connection object exists.
				this.disconnectSockets();
				unbindService(pclServiceConnection);
				pclServiceConnection = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to unbind PclService: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Starts a NetworkSocketTask on port 9599, reusing the current one only while it is still
	 * pending.
	 */
	private void acquireSocket() throws Exception {
		Log.d(TAG, "acquireSocket reached with socketThread being: "
				+ (socketThread != null ? socketThread.toString() + " and status: " + socketThread.getStatus() : "null"));

		if (socketThread == null) {
			Log.d(TAG, "About to create a new network socket task");
			socketThread = new NetworkSocketTask(PospadPort);
		}

		if (socketThread != null && socketThread.getStatus() == AsyncTask.Status.PENDING) {
			Log.d(TAG, "socketThread task ready to fire!");
			// execute() returns at once and doInBackground() runs on a background thread. The
			// socket is delivered later through onSocketReady().
			socketThread.execute();
		} else {
			// A task that already ran cannot be executed again, so start over with a fresh one.
			Log.d(TAG, "The last socketThread finally finished running, clearing it and try again.");
			socketThread = null;
			// The recursive call finds socketThread null, creates a pending task and executes it,
			// so the recursion goes only one level deep.
			acquireSocket();
		}
	}

	/**
	 * Teardown order: close Terminal, close both pipe threads' streams, wake streamLock waiters,
	 * wait for both threads to end, then stop the socket task. Both stream thread fields end up
	 * null so the next socket gets new threads.
	 */
	private void disconnectSockets() {
		try {
			this.terminal.close();

			if (this.spedToApp != null)
				this.spedToApp.closeStreams();

			if (this.appToSped != null) {
				this.appToSped.closeStreams();
			}

			// Waits 200 ms and then wakes everything waiting on streamLock, connectToBridge()
			// among them.
			synchronized (this.streamLock) {
				Log.d(TAG, "Stream closed, notify the threads to quit...");
				Thread.sleep(200L);
				this.streamLock.notifyAll();
			}

			// Polls every 100 ms with no time limit. Because && binds tighter than ||, it loops
			// while either thread exists and is alive.
			while ((this.spedToApp != null) && (this.spedToApp.isAlive()) || (this.appToSped != null) && (this.appToSped.isAlive())) {
				Thread.sleep(100L);
			}

			Log.d(TAG, "Both IOThreads are now stopped...");

			this.spedToApp = null;
			this.appToSped = null;

			// exit() ends the socket task's idle loop, after which the task closes its own socket.
			if (this.socketThread != null) {
				this.socketThread.exit();
				this.socketThread = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Disconnect sockets failed");
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread through StateReceiver. "CONNECTED" raises the connected state once;
	 * any other state string counts as a disconnect.
	 */
	public void onPclServiceStateChanged(String state) {
		Log.d(TAG, "PclService changed state to [" + state + "]");
		if (state.equals("CONNECTED")) {
			if (!spedConnected) {
				spedConnected = true;
				// A keep-alive interval set earlier is restarted each time the terminal connects.
				if (this.keepAliveInterval > 0) {
					this.setKeepAlive(keepAliveInterval);
				}
				if (this.terminalEventCallback != null) {
					synchronized (this.streamLock) {
						// The callback runs while holding streamLock, so it cannot overlap other
						// code that holds that lock.
						this.terminalEventCallback.terminalConnected();
					}
				}
			}
		} else {
			spedConnected = false;
			// Sockets are torn down only once a socket has been wired at least once since the last
			// start.
			if (spedCreated) {
				disconnectSockets();
			}
			if (this.keepAliveTimer != null) {
				// setKeepAlive(0) stops the timer and zeroes the interval, so the saved value is
				// written back for the next CONNECTED.
				int interval = this.keepAliveInterval;
				this.setKeepAlive(0);
				this.keepAliveInterval = interval;
			}
			if (this.terminalEventCallback != null) {
				this.terminalEventCallback.terminalDisconnected();
			}
		}
	}

	/**
	 * Runs on the thread of acquireConnection(), which keeps holding socketLock meanwhile. It
	 * schedules addDynamicBridge() 500 ms ahead on another thread and waits for that thread's
	 * notify before onBridgeAdded(). If pclService is still null because binding has not finished,
	 * no bridge and no socket are requested.
	 */
	private void connectToBridge() {
		if (pclService != null) {
			Thread r = new Thread(new Runnable() {
				public void run() {
					synchronized (streamLock) {
						// The bridge thread can take streamLock because wait() below releases it.
						pclService.addDynamicBridge(PospadPort, 0);
						streamLock.notifyAll();
					}
				}
			});
			ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();
			schedule.schedule(r, BRIDGE_WAIT_TIME, TimeUnit.MILLISECONDS);
			try {
				synchronized (this.streamLock) {
					// Any notifyAll on streamLock ends this wait, not only the one from the bridge
					// thread. The wait itself has no time limit.
					this.streamLock.wait();
				}

				// Only schedules the socket work and returns, so the caller goes on into
				// socketLock.wait().
				onBridgeAdded();
			} catch (Exception e) {
				Log.d(TAG, "the lock was interrupted.");
			}
		} else {
			Log.d(TAG, "pclService not available on connectToBridge()");
		}
	}

	/**
	 * Schedules socket acquisition 700 ms ahead on its own thread. It runs once and then up to
	 * three retries, each after a 50 ms pause, with the counter kept in the runnable.
	 */
	private void onBridgeAdded() {
		Thread r = new Thread(new Runnable() {
			private int retry = 0;

			@Override
			public void run() {
				try {
					Log.d(TAG, "About to acquire socket...");
					// A task still in doInBackground counts as a failure. The catch cancels it
					// with interruption and clears it, and the retry starts a fresh task.
					if (socketThread != null && socketThread.getStatus() == AsyncTask.Status.RUNNING) {
						throw new TerminalException("Previous transaction still running");
					}
					acquireSocket();
				} catch (Exception e) {
					Log.e(TAG, "socket acquisition failed: " + e.getMessage(), e);
					if (socketThread != null) {
						socketThread.cancel(true);
						socketThread = null;
					}
					// Worked case: with the first attempt failing at about 700 ms, retries follow
					// at about 750, 800 and 850 ms plus run time. After the fourth failure it
					// gives up, and acquireConnection() stays waiting.
					if (retry < 3) {
						retry++;
						try {
							Thread.sleep(50L);
						} catch (Exception ignored) {
						}
						run();
					}
				}
			}
		});

		ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();
		schedule.schedule(r, CONNECT_WAIT_TIME, TimeUnit.MILLISECONDS);
	}

	/**
	 * Only logs. pclService has already been set by the caller.
	 */
	private void onPclServiceBinded() {
		if (debug)
			Log.d(TAG, "onPclServiceBinded called...");
	}

	/**
	 * Runs on the socket task's background thread once the handshake has completed. It must notify
	 * socketLock at the end, because that is what releases acquireConnection().
	 */
	private void onSocketReady(Socket socket) {
		if (debug)
			Log.d(TAG, "onSocketReady called...");
		try {
			// APP_TO_SPED gets the socket's output and SPED_TO_APP gets its input; each thread
			// builds its own pipe pair in its constructor.
			this.appToSped = new IOStreamThread(null, socket.getOutputStream(), IOStreamThread.APP_TO_SPED);
			this.spedToApp = new IOStreamThread(socket.getInputStream(), null, IOStreamThread.SPED_TO_APP);

			// Marks the outgoing thread as expecting a message before either thread starts.
			appToSped.waitForMessage();

			this.appToSped.start();
			this.spedToApp.start();

			// Gives both threads RETRY_TIMER (500 ms) to start before Terminal receives their pipe
			// ends.
			Thread.sleep(TerminalService.RETRY_TIMER);

			// Handlers and credentials are wired only for the first socket of each Terminal
			// (onStartCommand makes it); later sockets only swap streams through reconnectSped().
			if (!spedCreated) {
				this.terminal.setInputStream(this.spedToApp.getInputStream());
				this.terminal.setOutputStream(this.appToSped.getOutputStream());
				this.terminal.setReceiptHandler(this);
				this.terminal.setTransactionCompletedHandler(this);
				this.terminal.setStatusHandler(this);
				this.terminal.setDisplayHandler(this);
				Terminal.setHost(this.host);
				Terminal.setStoreId(this.storeId);
				Terminal.setApiToken(this.apiToken);
				this.terminal.setEcrNo(this.ecrNo);
				spedCreated = true;
			} else {
				this.terminal.reconnectSped(this.spedToApp.getInputStream(), this.appToSped.getOutputStream());
			}

			Log.d(TAG, "About to acquire socketLock");
			// Takes socketLock, which can only succeed after acquireConnection() has entered
			// wait(). The notify then wakes the caller so it can send its command.
			synchronized (this.socketLock) {
				Log.d(TAG, "About to notify socketLock");
				this.socketLock.notifyAll();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to connect to socket: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Called by a stream thread after it forwarded a completed message. direction 1 stands for
	 * SPED_TO_APP and 0 for APP_TO_SPED.
	 */
	private void onMessageSentComplete(int direction) {
		Log.d(TAG, "onMessageSentCompleted from " + (direction == 1 ? "SPED_TO_APP" : "APP_TO_SPED"));

		// Refreshing the matching timestamp keeps the socket task's two-minute idle check from
		// closing the socket.
		if (direction == IOStreamThread.SPED_TO_APP)
			this.socketThread.hadRead();
		else if (direction == IOStreamThread.APP_TO_SPED) {
			this.socketThread.hadWritten();
		}
		// Both threads are re-armed for the next message, whichever direction just finished.
		this.appToSped.waitForMessage();
		this.spedToApp.waitForMessage();
	}

	/**
	 * True while a command is set; processTransactionCompleted() clears it.
	 */
	private boolean hasPendingMessage() {
		return command != null;
	}

	private void onKeepAliveSent() {
		Log.d(TAG, "onKeepAliveSent called... the terminal command is: " + command);
	}

	/**
	 * Run by keepAliveTimer on its own thread. Each pass opens a connection and then either closes
	 * it again or sends the command that is waiting.
	 */
	private class KeepAliveTask extends TimerTask {
		private boolean keepAliveInProgress = false;

		private KeepAliveTask() {
		}

		public void run() {
			boolean cleanUpConnection = true;
			try {
				keepAliveInProgress = true;
				// Blocks until a socket is ready, because acquireConnection() either returns true
				// or throws.
				if (acquireConnection()) {
					onKeepAliveSent();
					// With no command waiting, the connection only served as a keep-alive and is
					// closed in the finally block.
					cleanUpConnection = !hasPendingMessage();
					Log.d(TAG, "cleanUpConnection is:" + cleanUpConnection);
				} else {
					cleanUpConnection = false;
				}
			} catch (Exception e) {
				Log.d(TAG, "Cannot send keep alive!", e);
				cleanUpConnection = false;
			} finally {
				// The finally block always decides. It disconnects only when the connection was
				// made and nothing is pending, and any other outcome, a failed acquisition
				// included, goes to executeCommand().
				if (cleanUpConnection)
					disconnectSockets();
				else {
					Log.d(TAG, "Got pending command to be sent..");
					executeCommand();
				}
				// doTransaction_low() reads this flag through isRunning() to leave a pending
				// command to this pass.
				keepAliveInProgress = false;
			}
		}

		public boolean isRunning() {
			return keepAliveInProgress;
		}
	}

	class NetworkSocketTask extends AsyncTask<Void, Void, Boolean> {
		private int port;
		private boolean running = true;
		/**
		 * Fixed three bytes written right after each connect, before the peer's reply is read.
		 */
		private final byte[] check = new byte[] { 57, 55, 4 };
		private Date socketStartTime = null;
		private Date lastReadTime = null;
		private Date lastWriteTime = null;
		/**
		 * 120000 ms is two minutes. The same limit applies to the time since the last read and to
		 * the time since the last write.
		 */
		private long readThreshold = 120000L;
		private long writeThreshold = 120000L;
		/**
		 * Set only when the connect is refused. exit() then schedules a fresh acquireSocket().
		 */
		private Exception internalException = null;
		private boolean transactionInTransit = false;
		private Socket sock;

		public NetworkSocketTask(int port) {
			Log.d(TAG, "Creating a new Network socket thread for port: " + port);
			this.port = port;
		}

		protected Boolean doInBackground(Void... params) {
			InetSocketAddress addr;
			byte[] buffer;
			InputStream clientInput = null;
			OutputStream clientOutput = null;
			try {
				Log.d(TAG, "Before socket... Whaaaa!");
				addr = new InetSocketAddress("127.0.0.1", this.port);
				// Holds up to four reply bytes. The handshake looks only at its fourth byte.
				buffer = new byte[4];
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			boolean socketConnected = false;
			// Repeats until the handshake succeeds. Each pass starts 100 ms after the last one,
			// and failures inside are either handled in place or caught below.
			while (!socketConnected) {
				try {
					Thread.sleep(100L);
					while (true) {
						// A new socket is opened only when the previous one was dropped; otherwise
						// the loop reads again on the same socket.
						if (this.sock == null) {
							try {
								this.sock = new Socket();
								// Connect times out after 60000 ms.
								this.sock.connect(addr, 60000);
								try {
									// With a read timeout set, a read that blocks longer than
									// socketTimeout throws. The outer catch then closes the socket
									// and the loop reconnects.
									this.sock.setSoTimeout(socketTimeout);
								} catch (SocketException e) {
									Log.d(TAG, "Socket Exception on readtimeout.");
								}

								clientInput = this.sock.getInputStream();
								clientOutput = this.sock.getOutputStream();

								clientOutput.write(this.check);
							} catch (ConnectException e) {
								Log.d(TAG, "Connection refused by peer, destruct thread and retry... " + e.getMessage());

								try {
									if (clientOutput != null)
										clientOutput.close();
									if (clientInput != null) {
										clientInput.close();
									}
									if (this.sock != null) {
										this.sock.close();
									}
								} catch (Exception ignored) {
								}

								internalException = e;
								this.exit();
								return false;
							} catch (Exception e) {
								Log.d(TAG, "Unknown error: " + e.getMessage());
							}
						}

						// A result below zero means the peer closed the connection. The socket is
						// dropped and, after one second, the next pass opens a new one.
						if (clientInput.read(buffer) < 0) {
							Log.d(TAG, "still not ready to read...");
							// drop this connection and open a new one on the next pass
							try {
								clientOutput.close();
								clientInput.close();
								this.sock.close();
							} catch (Exception ignored) {
							} finally {
								this.sock = null;
							}
							Thread.sleep(1000L);
							clientInput = null;
							clientOutput = null;
							continue;
						}
						// Connected once the fourth byte of the buffer is 4. The task answers with
						// the single byte 6 and leaves both loops.
						if (buffer[3] == 4) {
							Log.d(TAG, "read EOT, confirm it's connected");
							clientOutput.write(6);
							clientOutput.flush();

							socketConnected = true;
							break;
						}
						Log.d(TAG, "read an ack");
						// Any other reply is read as an interim answer. The task waits 500 ms and
						// reads again on the same socket.
						Thread.sleep(500L);
					}
				} catch (Exception e) {
					try {
						Log.d(TAG, "Still NOT connected... Error Message: " + e.getMessage());
						this.sock.close();
						this.sock = null;
					} catch (Exception ex) {
						ex.printStackTrace();
						return false;
					}
				}
			}

			try {
				Log.d(TAG, "After socket... Whaaaa!");
				Thread.sleep(100L);
				// onSocketReady() runs here, on the background thread, and wakes
				// acquireConnection() from there.
				TerminalService.this.onSocketReady(this.sock);
				// publishProgress() makes onProgressUpdate() run on the main thread, where it only
				// logs.
				publishProgress();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			Log.d(TAG, "Ready to go into NetworkTask sleep...");

			// The idle clocks start once the socket is wired, not when the connect happened.
			this.lastReadTime = new Date();
			this.lastWriteTime = new Date();

			this.socketStartTime = new Date();

			while (this.running) {
				try {
					Thread.sleep(1000L);

					Date now = new Date();

					// Worked case: with the last write 121000 ms ago, 121000 > 120000, so the
					// socket is closed even if reads are recent. Checks run about once a second.
					if ((now.getTime() - this.lastReadTime.getTime() > this.readThreshold)
							|| (now.getTime() - this.lastWriteTime.getTime() > this.writeThreshold)) {
						Log.d(TAG, "Last I/O passes threadshold.  Force closing socket");
						// exit() only clears running; returning here skips the close() below.
						this.exit();
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			// Reached after exit() from elsewhere cleared running.
			try {
				this.sock.close();
				Log.d(TAG, "NetworkSocket completed its run...");
			} catch (Exception ex) {
				Log.d(TAG, "NetworkSocket completed failed to close: " + ex.getMessage());
			}

			return true;
		}

		protected void onProgressUpdate(Void... params) {
			Log.d(TAG, "NetworkTask ready to call socketReady()");
		}

		/**
		 * Stops the idle loop. After a refused connect it also schedules a new acquisition.
		 */
		public void exit() {
			Log.d(TAG, "Stopping NetworkSocketThread");

			if (this.internalException != null) {
				Log.d(TAG, "Exit due to exception, try to reacquire socket...");
				// AsyncTask.execute(Runnable) is the static form and runs the retry on AsyncTask's
				// default executor. The 5000 ms sleep comes before acquireSocket().
				execute(new Runnable() {
					public void run() {
						Log.d(TAG, "About to reexecute acquire socket after network task");
						try {
							Thread.sleep(5000L);
							acquireSocket();
						} catch (Exception e) {
							Log.d(TAG, "Completely out of luck, can't even re-run acquireSocket...");
						}
					}
				});
			}
			this.running = false;
		}

		public Socket getSocket() {
			return this.sock;
		}

		public void hadRead() {
			this.lastReadTime = new Date();
		}

		public void hadWritten() {
			this.lastWriteTime = new Date();
		}

		/**
		 * Changes only the read limit; the write limit stays at 120000 ms.
		 */
		public void setReadThreshold(int threshold) {
			this.readThreshold = threshold;
		}
	}

	/**
	 * One-way byte pump between the socket and Terminal. SPED_TO_APP copies socket input into a
	 * pipe that Terminal reads. APP_TO_SPED copies what Terminal writes into its pipe out to the
	 * socket. Data is forwarded one framed message at a time.
	 */
	class IOStreamThread extends Thread {
		/**
		 * The log lines below compare pipeDirection with 0, so any value other than 0 is printed
		 * as SPED_TO_APP.
		 */
		private static final int SPED_TO_APP = 1;
		private static final int APP_TO_SPED = 0;
		private byte[] buffer;
		private int totalBytes = 0;
		private int bytesRead = 0;
		private final char[] DIGITS_UPPER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		/**
		 * Starts true so that the first pass resets both message flags.
		 */
		private boolean messageCompleted = true;
		private boolean messageIncoming = false;
		/**
		 * Once set through hasFinalAcknowledgement(), it stays set for the life of the thread and
		 * makes every later forwarded message count as completed.
		 */
		private boolean isFinalAck = false;
		private int pipeDirection;
		private DataInputStream externalInputStream;
		private PipedInputStream internalInputStream;
		private PipedOutputStream internalOutputStream;
		private DataOutputStream externalOutputStream;
		private boolean running;
		private StringBuilder sb;

		/**
		 * Builds only the streams its direction uses, so the other external stream stays null.
		 * Pipe construction errors are printed and leave running false.
		 */
		public IOStreamThread(InputStream externalInputStream, OutputStream externalOutputStream, int pipeDirection) {
			this.pipeDirection = pipeDirection;

			try {
				if (this.pipeDirection == SPED_TO_APP) {
					this.externalInputStream = new DataInputStream(externalInputStream);
					this.internalInputStream = new PipedInputStream();
					this.internalOutputStream = new PipedOutputStream(this.internalInputStream);
				}
				if (this.pipeDirection == APP_TO_SPED) {
					this.externalOutputStream = new DataOutputStream(externalOutputStream);
					this.internalOutputStream = new PipedOutputStream();
					this.internalInputStream = new PipedInputStream(this.internalOutputStream);
				}
				this.running = true;
				this.sb = new StringBuilder();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			// The buffer has 4096 bytes, but the loop below reads one byte at a time.
			this.buffer = new byte[4096];

			InputStream input = null;
			OutputStream output = null;

			if (this.pipeDirection == SPED_TO_APP) {
				input = this.externalInputStream;
				output = this.internalOutputStream;
			}
			if (this.pipeDirection == APP_TO_SPED) {
				input = this.internalInputStream;
				output = this.externalOutputStream;
			}
			try {
				if (input != null) {
					while (this.running) {
						// A new message starts only after the previous one completed. Otherwise
						// the flags carry over to the next frame.
						if (this.messageCompleted) {
							this.messageIncoming = false;
							this.messageCompleted = false;
						}

						this.bytesRead = 0;
						this.totalBytes = 0;
						sb.setLength(0);
						boolean endFlag = false;
						// Frame rule: byte 6 or 21 ends a frame at once, and byte 4 ends it and
						// marks the message completed. The byte right after a 3 is taken without
						// being checked. Worked case: 65, 3, 6, 4 gives a 4-byte frame; the 6
						// after the 3 is skipped as an end byte, and the 4 completes the message.
						while (true) {
							if ((this.bytesRead = input.read(this.buffer, 0, 1)) > 0) {
								this.totalBytes += this.bytesRead;

								sb.append(new String(this.buffer, 0, this.bytesRead));

								if (endFlag) {
									endFlag = false;
									continue;
								}
								if ((this.buffer[0] == 6) || (this.buffer[0] == 21)) {
									break;
								}

								if ((this.buffer[0] == 3)) {
									endFlag = true;
									continue;
								}

								if (this.buffer[0] != 4) {
									continue;
								}
								this.messageCompleted = true;
							} else {
								Log.d(TAG, "I read bytes less than 0");
							}
							break;
						}

						Log.d(TAG, (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " Received Message of "
								+ this.totalBytes + " bytes");

						// The collected text is turned back into bytes with ISO-8859-1 before it
						// is forwarded.
						byte[] streamData = sb.toString().getBytes("ISO-8859-1");

						Log.d(TAG, "streamData has " + streamData.length + " bytes.");

						// Writes to the pipe for SPED_TO_APP or to the socket for APP_TO_SPED, and
						// flushes so the other side sees it at once.
						output.write(streamData, 0, streamData.length);

						output.flush();

						Log.d(TAG, (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " message sent...");

						if (this.pipeDirection == SPED_TO_APP) {
							Log.d(TAG, "Sped has " + internalInputStream.available() + " bytes to read.");
							// Tells Terminal's sped object that new bytes wait in the pipe it
							// reads.
							terminal.getSped().serialEvent();
						}

						if (isFinalAck) {
							this.messageCompleted = true;
							Log.d(TAG, (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " final ACK is sent. ready to disconnect.");
						}

						// Only completed messages report back, which refreshes the idle clocks and
						// re-arms both threads.
						if (this.messageCompleted) {
							TerminalService.this.onMessageSentComplete(this.pipeDirection);
						}
					}
				}
				Log.d(TAG, (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " finished running.");

				// Reached when closeStreams() has cleared running. The notify wakes streamLock
				// waiters; disconnectSockets() additionally polls isAlive().
				synchronized (TerminalService.this.streamLock) {
					TerminalService.this.streamLock.notifyAll();
				}
			} catch (Exception e) {
				// Any exception ends the thread, and the streamLock notify above is then skipped.
				if (!(e instanceof SocketException) || !(e instanceof IOException) || e instanceof InterruptedIOException || e instanceof NullPointerException) {
					Log.w(TAG, "IOStreamThread " + (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " got a " + e.getClass().toString() + ": "
							+ e.getMessage());
					e.printStackTrace();
				}
			}
			Log.d(TAG, (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " about to exit");
		}

		/**
		 * Formats each byte as two upper-case hex digits. For example, the bytes 0x0A and 0xFF
		 * give "0x0A, 0xFF, ".
		 */
		private String getByteHex(byte[] bytes) {
			StringBuilder buffer = new StringBuilder();
			for (byte aByte : bytes) {
				buffer.append("0x");
				buffer.append(this.DIGITS_UPPER[((aByte & 0xF0) >>> 4)]);
				buffer.append(this.DIGITS_UPPER[(aByte & 0xF)]);
				buffer.append(", ");
			}
			return buffer.toString();
		}

		/**
		 * Only SPED_TO_APP has an input for Terminal, namely its pipe end. APP_TO_SPED never sets
		 * externalInputStream, so it returns null.
		 */
		public InputStream getInputStream() {
			InputStream is = null;

			if (this.pipeDirection == APP_TO_SPED)
				is = this.externalInputStream;
			else if (this.pipeDirection == SPED_TO_APP)
				is = this.internalInputStream;
			else {
				is = null;
			}

			return is;
		}

		/**
		 * Only APP_TO_SPED has an output for Terminal, namely its pipe end. SPED_TO_APP never sets
		 * externalOutputStream, so it returns null.
		 */
		public OutputStream getOutputStream() {
			OutputStream os = null;

			if (this.pipeDirection == APP_TO_SPED)
				os = this.internalOutputStream;
			else if (this.pipeDirection == SPED_TO_APP)
				os = this.externalOutputStream;
			else {
				os = null;
			}

			return os;
		}

		public void closeExternalStreams() {
			try {
				if (this.externalInputStream != null) {
					this.externalInputStream.close();
				}
				if (this.externalOutputStream != null)
					this.externalOutputStream.close();
			} catch (Exception ex) {
				Log.w(TAG, "Failed to close external streams");
			}
		}

		/**
		 * Clears running and closes the streams. Closing the socket stream also closes the socket,
		 * which ends a read that run() may be blocked in. A null stream throws here, and the
		 * exception reaches disconnectSockets().
		 */
		public void closeStreams() throws Exception {
			this.running = false;
			if (this.pipeDirection == SPED_TO_APP) {
				this.internalOutputStream.close();
				this.internalInputStream.close();
				this.externalInputStream.close();
			}
			if (this.pipeDirection == APP_TO_SPED) {
				this.internalInputStream.close();
				this.internalOutputStream.close();
				this.externalOutputStream.close();
			}
		}

		public boolean hasMessageIncoming() {
			return this.messageIncoming;
		}

		/**
		 * Called by processTransactionCompleted() before teardown so that the outgoing thread
		 * treats what it forwards as a completed message.
		 */
		public void hasFinalAcknowledgement() {
			Log.d(TAG, (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " has ACK incoming...");
			this.messageIncoming = true;
			this.isFinalAck = true;
		}

		/**
		 * Only sets messageIncoming; nothing in run() waits on this flag.
		 */
		public void waitForMessage() {
			Log.d(TAG, (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " has message incoming...");
			this.messageIncoming = true;
		}

		public boolean finalAckSent() {
			Log.d(TAG, (this.pipeDirection == 0 ? "APP_TO_SPED" : "SPED_TO_APP") + " final ack is " + this.isFinalAck);
			return this.isFinalAck;
		}
	}

	private boolean acquireConnection() throws Exception {
		// socketLock stays held while the bridge is requested, and onSocketReady() needs the same
		// lock to notify. So its notifyAll() cannot land before wait() releases the lock here. The
		// caller blocks with no time limit until a socket is ready. Any exception, interruption
		// included, is rethrown as SOCKET_ACQUISITION_FAILED, and whenever this method returns it
		// returns true.
		synchronized (this.socketLock) {
			try {
				this.connectToBridge();
				this.socketLock.wait();
				Thread.sleep(100L);
			} catch (Exception e) {
				Log.d(TAG, "acquireConnection cannot get the bridge: " + e);
				throw new TerminalException(TerminalException.SOCKET_ACQUISITION_FAILED);
			}
		}
		return true;
	}

	/**
	 * Wraps whatever command holds right now, so the field must already be set.
	 * executeTerminalCommand() runs on the calling thread.
	 */
	private void executeCommand() {
		this.termCommand = new TerminalCommand(this.terminal, command);
		this.terminal.executeTerminalCommand(this.termCommand);
		Log.d(TAG, "About start...");
	}

	/**
	 * Keys and values must be Strings, and every key needs a pattern in fieldPatterns; a key
	 * without one makes matches() throw.
	 */
	private static Map validateInput(Map map) {
		Map mapout = new HashMap();
		// Each value is checked against the pattern for its own key. The result has the same keys,
		// with null wherever a value was null, empty or did not match.
		String[] keys = (String[]) map.keySet().toArray(new String[] {});

		for (int i = 0; i < keys.length; ++i) {
			mapout.put(keys[i], validateInput((String) map.get(keys[i]), (String) fieldPatterns.get(keys[i])));
		}

		return mapout;
	}

	/**
	 * String.matches() needs the whole value to match, so "12.50x" fails the amount pattern where
	 * "12.50" passes.
	 */
	private static String validateInput(String value, String pattern) {
		if ((value == null) || (value.equals("")))
			return null;
		if (value.matches(pattern))
			return value;
		// Only the pattern is printed, never the value, so card data stays out of the output.
		System.out.println("Validation error for field with pattern: '" + pattern + "'");

		return null;
	}

	public void setEventHandler(TerminalEventsHandler handler) {
		this.terminalEventCallback = handler;
	}

	@Override
	public void processStatus(int status) {
		Log.d(TAG, "Got terminal status [" + status + "]");
	}

	/**
	 * Called by Terminal when a transaction ends. It clears the pending command, closes the
	 * socket, restarts keep-alive if an interval is kept, and then informs the event handler.
	 */
	@Override
	public void processTransactionCompleted() {
		Log.d(TAG, "Got terminal completed");
		// Cleared first so that a keep-alive pass now sees nothing to send.
		this.command = null;

		try {
			Log.d(TAG, "Before terminal completed sync");
			// Marks the outgoing thread so its next forwarded message counts as completed. Any
			// exception here skips disconnectSockets() below.
			this.appToSped.hasFinalAcknowledgement();
			this.disconnectSockets();
		} catch (Exception ex) {
			Log.d(TAG, "the thread was interrupted...");
		}
		if (this.keepAliveInterval > 0) {
			this.setKeepAlive(keepAliveInterval);
		}
		if (this.terminalEventCallback != null)
			this.terminalEventCallback.processTransactionCompleted();
	}

	@Override
	public void processReceipt(nst.terminal.TerminalReceipt receipt) {
		Log.d(TAG, "Got terminal receipt");
		transactionReceipt = new TerminalReceipt(receipt);

		if (this.terminalEventCallback != null)
			this.terminalEventCallback.processReceipt(transactionReceipt);
	}

	@Override
	public void processDisplay(String text) {
		Log.d(TAG, "Got terminal display: [" + text + "]");
	}

	public boolean isSpedCreated() {
		return spedCreated;
	}

	class StateReceiver extends BroadcastReceiver {
		StateReceiver() {
		}

		/**
		 * Passes on the "state" extra unchanged. A broadcast without it hands null to
		 * onPclServiceStateChanged().
		 */
		public void onReceive(Context context, Intent intent) {
			onPclServiceStateChanged(intent.getStringExtra("state"));
		}
	}

	/**
	 * Makes pclService available once the bind completes and clears it again when the connection
	 * to the service is lost.
	 */
	class PclServiceConnection implements ServiceConnection {
		PclServiceConnection() {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			if (debug) {
				Log.d(TAG, "PclService Connected");
			}
			PclService.LocalBinder lb = (PclService.LocalBinder) service;
			pclService = lb.getService();

			onPclServiceBinded();
		}

		public void onServiceDisconnected(ComponentName name) {
			if (debug) {
				Log.d(TAG, "Disconnecting PclService");
			}

			pclService = null;
		}
	}

	/**
	 * Returns null rather than an empty list when PclUtilities reports no paired companions or
	 * none at all. Uses whichever PclUtilities was built last.
	 */
	public List<BluetoothDevice> getTerminals() {
		List<BluetoothDevice> terminals = new LinkedList<>();
		Set<PclUtilities.BluetoothCompanion> pairedCompanions = pclUtilities.GetPairedCompanions();
		if (pairedCompanions == null)
			return null;
		if (pairedCompanions.size() == 0) {
			return null;
		}
		for (PclUtilities.BluetoothCompanion bc : pairedCompanions) {
			terminals.add(bc.getBluetoothDevice());
		}
		return terminals;
	}

	/**
	 * Null whenever getTerminals() is null; otherwise one address per paired device.
	 */
	public List<String> getTerminalAddresses() {
		List<BluetoothDevice> terminals = getTerminals();
		if (terminals == null)
			return null;
		List<String> addr = new LinkedList<>();
		for (BluetoothDevice device : terminals) {
			addr.add(device.getAddress());
		}
		return addr;
	}
	
	/**
	 * Runs terminal.initialize() on its own thread so the caller returns once the socket is ready. A
	 * failure calls disconnect().
	 */
	public void initialize() throws Exception {
		if (acquireConnection()) {
			Log.d(TAG, "socket is ready, about to initialize...");
			Thread initThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						terminal.initialize();
					} catch (Exception e) {
						Log.e(TAG, "Sped failed to initialize: " + e.getMessage());
						disconnect();
					}
				}
			});
			initThread.start();
		}
	}

	/**
	 * Unlike initialize(), this sends an Initialization command object through executeCommand() on
	 * the caller's thread. It leaves command set until processTransactionCompleted() clears it.
	 */
	public void initialization() throws Exception {
		if (acquireConnection()) {
			this.command = new Initialization();
			Log.d(TAG, "socket is ready, about to execute initialization command...");
			executeCommand();
		}
	}


	/**
	 * The purchase overloads fill no txnNo and no authCode. Only the AVS variants pass street, zip
	 * and CVD values.
	 */
	public void purchase(String orderId, String amount, String panCardNo,
						 String expDate, String customerCode,
						 String cryptCode) throws Exception {
		doTransaction(orderId, amount, panCardNo, expDate, null, customerCode, null, cryptCode, "purchase",
				null, null, null, null);
	}

	/**
	 * The map is stored in the field before the call. doTransaction_low() attaches it to the
	 * command and clears the field again.
	 */
	public void purchase(String orderId, String amount, String panCardNo,
						 String expDate, String customerCode,
						 String cryptCode,
						 Map extraParams) throws Exception {
		this.extraParams = extraParams;
		doTransaction(orderId, amount, panCardNo, expDate, null, customerCode, null,
				cryptCode, "purchase", null, null,
				null, null);
	}
	
	public void purchase(String orderId, String amount, String panCardNo,
						 String expDate, String customerCode,
						 String cryptCode,
						 String avsStreetNumber, String avsStreetName,
						 String avsZipCode, String cvdValue) throws Exception {
		doTransaction(orderId, amount, panCardNo, expDate, null, customerCode, null, cryptCode, "purchase",
				avsStreetNumber, avsStreetName, avsZipCode, cvdValue);
	}
	
	public void purchase(String orderId, String amount, String panCardNo,
						 String expDate, String customerCode,
						 String cryptCode,
						 String avsStreetNumber, String avsStreetName,
						 String avsZipCode, String cvdValue,
						 Map extraParams) throws Exception {
		this.extraParams = extraParams;
		doTransaction(orderId, amount, panCardNo, expDate, null, customerCode, null, cryptCode, "purchase",
				avsStreetNumber, avsStreetName, avsZipCode, cvdValue);
	}

	public void creditPreauth(String orderId, String amount, String panCardNo,
							  String expDate, String customerCode, String cryptCode,
							  String avsStreetNumber, String avsStreetName,
							  String avsZipCode, String cvdValue) throws Exception {
		doTransaction(orderId, amount, panCardNo, expDate, null, customerCode, null, cryptCode, "credit_preauth",
				avsStreetNumber, avsStreetName, avsZipCode, cvdValue);
	}

	public void creditPreauth(String orderId, String amount, String panCardNo,
							  String expDate, String customerCode, String cryptCode,
							  String avsStreetNumber, String avsStreetName,
							  String avsZipCode, String cvdValue,
							  Map extraParams) throws Exception {
		this.extraParams = extraParams;
		doTransaction(orderId, amount, panCardNo, expDate, null, customerCode, null, cryptCode, "credit_preauth",
				avsStreetNumber, avsStreetName, avsZipCode, cvdValue);
	}

	public void creditPreauth(String orderId, String amount, String panCardNo,
							  String expDate, String customerCode,
							  String cryptCode) throws Exception {
		doTransaction(orderId, amount, panCardNo, expDate, null, customerCode, null, cryptCode, "credit_preauth",
				null, null, null, null);
	}

	public void creditPreauth(String orderId, String amount, String panCardNo,
							  String expDate, String customerCode,
							  String cryptCode,
							  Map extraParams) throws Exception {
		this.extraParams = extraParams;
		doTransaction(orderId, amount, panCardNo, expDate, null, customerCode, null, cryptCode, "credit_preauth",
				null, null, null, null);
	}
	
	/**
	 * Corrections, refunds and completions pass txnNo, which is checked against the txn_no
	 * pattern.
	 */
	public void purchaseCorrection(String orderId, String amount, String txnNo,
								   String panCardNo, String expDate, String cryptCode) throws Exception {
		String cust_id = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, cust_id, null, cryptCode, "purchase_correction", null,
				null, null, null);
	}

	public void purchaseCorrection(String orderId, String amount, String txnNo,
								   String panCardNo, String expDate, String customerCode, String cryptCode) throws Exception {
		// customerCode is accepted here, but doTransaction_low() drops it for this transaction
		// type.
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "purchase_correction", null,
				null, null, null);
	}
	
	public void purchaseCorrection(String orderId, String amount, String txnNo,
								   String panCardNo, String expDate, String customerCode, String cryptCode,
								   Map extraParams) throws Exception {
		this.extraParams = extraParams;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "purchase_correction", null,
				null, null, null);
	}

	public void refund(String orderId, String amount, String txnNo,
					   String panCardNo, String expDate, String cryptCode) throws Exception {
		String cust_id = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, cust_id, null, cryptCode, "refund", null,
				null, null, null);
	}
	
	public void refund(String orderId, String amount, String txnNo,
					   String panCardNo, String expDate, String customerCode, String cryptCode) throws Exception {
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "refund", null,
				null, null, null);
	}
	
	public void refund(String orderId, String amount, String txnNo,
					   String panCardNo, String expDate, String customerCode, String cryptCode,
					   Map extraParams) throws Exception {
		this.extraParams = extraParams;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "refund", null,
				null, null, null);
	}

	/*
	 * 
	IndependentRefund
	 */
	public void independentRefund(String orderId, String amount, String panCardNo,
								  String expDate, String cryptCode) throws Exception {
		String cust_id = null;
		String txnNo = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, cust_id, null, cryptCode, "independent_refund", null,
				null, null, null);
	}
	
	public void independentRefund(String orderId, String amount, String panCardNo,
								  String expDate, String customerCode, String cryptCode) throws Exception {
		String txnNo = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "independent_refund", null,
				null, null, null);
	}
	
	public void independentRefund(String orderId, String amount, String panCardNo,
								   String expDate, String customerCode, String cryptCode,
								   Map extraParams) throws Exception {
		this.extraParams = extraParams;
		String txnNo = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "independent_refund", null,
				null, null, null);
	}

	public void creditPreauthCompletion(String orderId, String amount, String txnNo,
										String panCardNo, String expDate, String cryptCode) throws Exception {
		String cust_id = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, cust_id, null, cryptCode, "credit_preauth_completion", null,
				null, null, null);
	}
	
	public void creditPreauthCompletion(String orderId, String amount, String txnNo,
										String panCardNo, String expDate, String customerCode, String cryptCode) throws Exception {
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "credit_preauth_completion", null,
				null, null, null);
	}
	
	public void creditPreauthCompletion(String orderId, String amount, String txnNo,
										String panCardNo, String expDate, String customerCode, String cryptCode,
										Map extraParams) throws Exception {
		this.extraParams = extraParams;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "credit_preauth_completion", null,
				null, null, null);
	}
	
	public void creditPreauthCompletion(String orderId, String amount, String txnNo,
			String panCardNo, String expDate, String cryptCode,
			String avsStreetNumber, String avsStreetName) throws Exception {
		String cust_id = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, cust_id, null, cryptCode, "credit_preauth_completion", null,
				null, avsStreetNumber, avsStreetName);
	}

	public void creditPreauthCompletion(String orderId, String amount, String txnNo,
										String panCardNo, String expDate, String customerCode, String cryptCode,
										String avsStreetNumber, String avsStreetName) throws Exception {
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "credit_preauth_completion", null,
				null, avsStreetNumber, avsStreetName);
	}
	
	public void creditPreauthCompletion(String orderId, String amount, String txnNo,
										String panCardNo, String expDate, String customerCode, String cryptCode,
										String avsStreetNumber, String avsStreetName,
										Map extraParams) throws Exception {
		this.extraParams = extraParams;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, null, cryptCode, "credit_preauth_completion", null,
				null, avsStreetNumber, avsStreetName);
	}

	/*
	 * 
	ForcePost
	 */
	public void forcePost(String orderId, String amount, String panCardNo,
						  String expDate, String authNo, String cryptCode,
						  String avsStreetNumber, String avsStreetName) throws Exception {
		String cust_id = null;
		String txnNo = null;
		// authNo goes in as authCode and is validated as auth_code, which allows 1 to 8
		// letters or digits.
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, cust_id, authNo, cryptCode, "force_post", null, null, avsStreetNumber,
				avsStreetName);
	}

	public void forcePost(String orderId, String amount, String panCardNo,
						  String expDate, String authNo, String customerCode, String cryptCode,
						  String avsStreetNumber, String avsStreetName) throws Exception {
		String txnNo = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, authNo, cryptCode, "force_post", null, null, avsStreetNumber,
				avsStreetName);
	}
	
	public void forcePost(String orderId, String amount, String panCardNo,
						  String expDate, String authNo, String customerCode, String cryptCode,
						  String avsStreetNumber, String avsStreetName,
						  Map extraParams) throws Exception {
		this.extraParams = extraParams;
		String txnNo = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, authNo, cryptCode, "force_post", null, null, avsStreetNumber,
				avsStreetName);
	}

	/**
	 * Force post without AVS values: zip code and CVD both go in as null.
	 */
	public void forcePost(String orderId, String amount, String panCardNo,
						  String expDate, String authNo, String cryptCode) throws Exception {
		String cust_id = null;
		String txnNo = null;
		String avszip = null;
		String cvdValue = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, cust_id, authNo, cryptCode, "force_post", null, null, avszip,
				cvdValue);
	}

	public void forcePost(String orderId, String amount, String panCardNo,
						  String expDate, String authNo, String customerCode, String cryptCode) throws Exception {
		String txnNo = null;
		String avszip = null;
		String cvdValue = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, authNo, cryptCode, "force_post", null, null, avszip,
				cvdValue);
	}
	
	public void forcePost(String orderId, String amount, String panCardNo,
						  String expDate, String authNo, String customerCode, String cryptCode,
						  Map extraParams) throws Exception {
		this.extraParams = extraParams;
		String txnNo = null;
		String avszip = null;
		String cvdValue = null;
		doTransaction(orderId, amount, panCardNo, expDate, txnNo, customerCode, authNo, cryptCode, "force_post", null, null, avszip,
				cvdValue);
	}

	/*
	 * 
	BatchClose
	 */
	public void batchClose() throws Exception {
		if (this.acquireConnection()) {
			this.command = new BatchClose();
			Log.d(TAG, "socket is ready, about to execute batchClose command...");
			this.executeCommand();
		}
	}

	/*
	 * Other useful functions:
	 */
	public String getTerminalId() {
		return terminal.getTerminalId();
	}
	
	public String getSerialNo() {
		return terminal.getSerialNo();
	}

	/**
	 * Cancels any running timer, stores the interval and schedules a new task only for a positive
	 * value. For example, 30000 runs the first pass after 30 s and then every 30 s, while 0 or
	 * less just stops keep-alive.
	 */
	public void setKeepAlive(int interval) {
		Log.d(TAG, "Setting up keep alive for every " + interval + " millis");
		
		if (this.keepAliveTimer != null) {
			this.keepAliveTimer.cancel();
			this.keepAliveTask.cancel();
			this.keepAliveTimer = null;
			this.keepAliveTask = null;
		}
		this.keepAliveInterval = interval;
		if (this.keepAliveInterval > 0) {
			this.keepAliveTimer = new Timer();
			this.keepAliveTask = new KeepAliveTask();
			this.keepAliveTimer.schedule(this.keepAliveTask, this.keepAliveInterval, this.keepAliveInterval);
		}
	}

	/**
	 * Fills the cashback and surcharge fields taxExemptId, principalHostId and cvmValue with null.
	 */
	private void doTransaction(String orderId, String amount, String panCardNo,
							   String expDate, String txnNo, String customerCode,
							   String authCode, String cryptCode, String transactionType,
							   String avsStreetNumber, String avsStreetName, String zipCode, String cvdValue) throws Exception {
		doTransaction_low(orderId, amount, panCardNo, expDate, txnNo, customerCode,
				authCode, cryptCode, null, null, null,
				transactionType, avsStreetNumber, avsStreetName, zipCode, cvdValue);
	}

	/**
	 * Validates the fields, builds the command for transactionType and, unless a keep-alive pass
	 * will send it, connects and sends it. Values that fail validation reach the command as null
	 * instead of raising an error.
	 */
	private void doTransaction_low(String orderId, String amount, String panCardNo,
			String expDate, String txnNo, String customerCode, String authCode,
		  	String cryptCode, String taxExemptId, String principalHostId, String cvmValue,
		  	String transactionType,
		  	String avsStreetNumber, String avsStreetName, String zipCode, String cvdValue) throws Exception {

		// This map holds the raw values; validateInput() looks each key up in fieldPatterns.
		@SuppressWarnings("unchecked")
		final Map vmap = new HashMap();
		vmap.put("order_id", orderId);
		vmap.put("amount", amount);
		vmap.put("cc_num", panCardNo);
		vmap.put("cc_expdate", expDate);
		vmap.put("ecom", cryptCode);
		// cust_id is passed on only for purchase and credit_preauth; every other type gets a null
		// customer code. txn_no is validated for all types except independent_refund, which always
		// gets null. auth_code is set only for force_post and is taken from authCode.
		if (transactionType.equals("purchase")
				|| transactionType.equals("credit_preauth")) {
			vmap.put("cust_id", customerCode);
		}
		if (!transactionType.equals("independent_refund")) {
			vmap.put("txn_no", txnNo);
		}
		if (transactionType.equals("force_post")) {
			vmap.put("auth_code", authCode);
		}

		// Keys never put into vmap come back as null, for example cust_id for a refund.
		Map values = validateInput(vmap);
		orderId = (String) values.get("order_id");
		amount = (String) values.get("amount");
		panCardNo = (String) values.get("cc_num");
		expDate = (String) values.get("cc_expdate");
		txnNo = (String) values.get("txn_no");
		customerCode = (String) values.get("cust_id");
		cryptCode = (String) values.get("ecom");
		authCode = (String) values.get("auth_code");

		// Joins street number and name with a space. "12" and "Main St" give "12 Main St"; if only
		// one is given, that one is used alone; with neither it is null.
		String avsAddress = avsStreetNumber == null ? avsStreetName : avsStreetName == null ? avsStreetNumber : avsStreetNumber + " " + avsStreetName;
		if (transactionType.equals("purchase")) {
			this.command = new Purchase(orderId, amount, panCardNo, expDate, customerCode, cryptCode,
					avsAddress, zipCode, null, null);
		} else if (transactionType.equals("cashback_purchase")) {
			this.command = new CashBackPurchase(orderId, amount,
					taxExemptId, principalHostId, customerCode, panCardNo);
		} else if (transactionType.equals("surcharge_purchase")) {
			this.command = new SurchargePurchase(orderId, amount,
					principalHostId, cvmValue, customerCode, panCardNo);
		} else if (transactionType.equals("credit_preauth")) {
			this.command = new CreditPreAuth(orderId, amount, panCardNo, expDate, customerCode,
					cryptCode, avsAddress, zipCode, null, null);
		} else if (transactionType.equals("credit_preauth_completion")) {
			this.command = new CreditPreAuthCompletion(orderId, txnNo,
					amount, panCardNo, expDate, customerCode, cryptCode, zipCode, cvdValue);
		} else if (transactionType.equals("purchase_correction")) {
			this.command = new PurchaseCorrection(orderId, txnNo, amount,
					panCardNo, expDate, customerCode, cryptCode);
		} else if (transactionType.equals("refund")) {
			this.command = new Refund(orderId, txnNo, amount, panCardNo,
					expDate, customerCode, cryptCode);
		} else if (transactionType.equals("independent_refund")) {
			this.command = new IndependentRefund(orderId, amount, panCardNo,
					expDate, customerCode, cryptCode);
		} else if (transactionType.equals("force_post")) {
			this.command = new ForcePost(orderId, amount, panCardNo, expDate,
					authCode, customerCode, cryptCode, zipCode,
					cvdValue, null, null);
		} else {
			// An unknown type returns here, leaving command and extraParams as they were.
			return;
		}

		if (extraParams != null) {
			command.setExtraParams(extraParams);
			extraParams = null;
		}

		// The timer is paused for the transaction with its interval kept.
		// processTransactionCompleted() restarts it.
		boolean connect = true;
		if (this.keepAliveTimer != null) {
			// While a keep-alive pass is running, it is already waiting for or holding a
			// connection. With command now set, that pass calls executeCommand() itself, so this
			// call does not connect a second time.
			connect = !this.keepAliveTask.isRunning();
			int interval = this.keepAliveInterval;
			this.setKeepAlive(0);
			this.keepAliveInterval = interval;
		}

		if (connect && this.acquireConnection()) {
			Log.d(TAG, "socket is ready, about to execute command...");
			executeCommand();
		}
	}

	/**
	 * Takes effect on the next socket opened by NetworkSocketTask.
	 */
	public void setSocketTimeout(int timeout) {
		this.socketTimeout = timeout;
	}
}
