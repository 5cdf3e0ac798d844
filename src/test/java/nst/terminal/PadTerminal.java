package nst.terminal;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import devices.PinPad;
import nst.pospad.Pospad;

/**
 * Terminal used as its class comment says (handlers, initialize, executeTerminalCommand) over an
 * RFCOMM connection to the PIN pad, with a thread that tells the Pospad when data arrives. Each
 * handler call queues an event: "display …", "status …", a receipt, or "completed".
 */
abstract class PadTerminal implements TerminalDisplayHandler, TerminalStatusHandler, TerminalReceiptHandler,
		TerminalTransactionCompletedHandler {
	final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	final Terminal terminal = new Terminal();
	private BluetoothSocket socket;
	private volatile boolean open = true;

	/** Connects to the attached PIN pad and initializes the terminal. */
	void connect() throws Exception {
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PinPad.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		socket.connect();
		InputStream in = socket.getInputStream();
		Thread dataEvents = new Thread(() -> {
			while (open) {
				Pospad pad = terminal.getSped();
				try {
					if (pad != null && in.available() > 0) {
						pad.serialEvent();
					} else {
						Thread.sleep(5);
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		dataEvents.setDaemon(true);
		dataEvents.start();
		terminal.setInputStream(in);
		terminal.setOutputStream(socket.getOutputStream());
		terminal.setDisplayHandler(this);
		terminal.setStatusHandler(this);
		terminal.setReceiptHandler(this);
		terminal.setTransactionCompletedHandler(this);
		terminal.setTransactionCompleteWait(1);
		terminal.initialize();
		assertEquals("completed", next());
	}

	@After
	public void close() throws Exception {
		open = false;
		socket.close();
	}

	@Override
	public void processDisplay(String display) {
		events.add("display " + display);
	}

	@Override
	public void processStatus(int status) {
		events.add("status " + status);
	}

	@Override
	public void processReceipt(TerminalReceipt receipt) {
		events.add(receipt);
	}

	@Override
	public void processTransactionCompleted() {
		events.add("completed");
	}

	Object next() throws InterruptedException {
		return events.poll(20, TimeUnit.SECONDS);
	}
}
