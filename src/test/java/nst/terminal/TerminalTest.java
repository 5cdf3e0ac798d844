package nst.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import devices.Bluetooth;
import devices.PinPad;
import nst.pospad.Pospad;

/**
 * Terminal used as its class comment says (handlers, initialize, executeTerminalCommand) over an
 * RFCOMM connection to the PIN pad, with a thread that tells the Pospad when data arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest implements TerminalDisplayHandler, TerminalStatusHandler, TerminalReceiptHandler,
		TerminalTransactionCompletedHandler {
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private final Terminal terminal = new Terminal();
	private BluetoothSocket socket;
	private volatile boolean open = true;

	@Before
	public void connect() throws Exception {
		Bluetooth.reset();
		PinPad.attach();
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

	private Object next() throws InterruptedException {
		return events.poll(20, TimeUnit.SECONDS);
	}

	/** Runs the command; its receipt comes, then its completion (after the pad's reset). */
	private TerminalReceipt run(Command command) throws InterruptedException {
		terminal.executeTerminalCommand(new TerminalCommand(terminal, command));
		TerminalReceipt receipt = (TerminalReceipt) next();
		assertEquals("completed", next());
		return receipt;
	}

	@Test
	public void initializeReadsTheSerialNumberAndSetsTheModes() {
		assertEquals("I9004187", terminal.getTerminalId());
		assertTrue(PinPad.pad().modes().contains("ML") && PinPad.pad().modes().contains("PE"));
		assertEquals("[44, 87|ML, 87|PE, 97]", PinPad.pad().journal().toString());
	}

	@Test
	public void commandsBringTheirReceipts() throws Exception {
		assertEquals(";5454545454545454=2712201000001?", run(new GetTrack2()).getTrack2());
		TerminalReceipt emv = run(new MCEmvData());
		assertEquals("A0000000041010 MASTERCARD MC CREDIT",
				emv.getMCEmvData1() + " " + emv.getMCEmvData2() + " " + emv.getMCEmvData3());
		assertEquals("I9004187", run(new CheckSped()).getTerminalId());
		run(new Tip(true));
		assertTrue(PinPad.pad().modes().contains("TB"));
		int resets = PinPad.pad().resets();
		terminal.executeTerminalCommand(new TerminalCommand(terminal, new Cancel()));
		assertEquals("display CANCELLED\n ", next());
		assertEquals(resets + 1, PinPad.pad().resets());
	}
}
