/*
 * Drives TerminalService from bind to disconnect. A runtime task starts and binds the service.
 * onServiceConnected picks the first returned address and connects. terminalConnected then runs
 * initialize and setTip on a worker thread, which waits on the events queue for each step's
 * receipt and completion. Both paths end by running "done = true" in the shell, which lets
 * runUntilDone return so the test can check what was collected. failure carries an exception from
 * the callback or the worker thread back to the test thread.
 */
package com.callelia.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaShell;
import com.ingenico.pclservice.PclService;

import devices.Bluetooth;
import devices.PinPad;

/**
 * A caller of the service as CalleliaFunction is: from a runtime task it starts and binds the
 * service, connects the first paired PIN pad, and once the terminal is connected makes its calls on
 * a thread of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalServiceTest implements ServiceConnection, TerminalEventsHandler {
	/**
	 * The shell's runtime dispatches the start/bind task, and its "done" global ends runUntilDone;
	 * stop() shuts it down after each test.
	 */
	private final CoronaShell shell = new CoronaShell();
	/**
	 * Handler callbacks add to this queue and the worker thread drains it, so a blocking queue
	 * hands each event across threads.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private TerminalService service;
	private List<String> addresses;
	private String terminalId, serialNo;
	/**
	 * Written on the callback or worker thread and read after runUntilDone; null means every step
	 * passed.
	 */
	private Throwable failure;

	@After
	public void stop() {
		shell.stop();
	}

	@Test
	public void connectsInitializesSetsTheTipAndDisconnects() throws Exception {
		shell.start("", "caller");
		Bluetooth.reset();
		// A bonded printer sits beside the pad, so the address check below shows that only the
		// pad's address is returned.
		Bluetooth.bond("printer", "00:11:22:33:44:55", (in, out) -> in.read());
		PinPad.attach();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, TerminalService.class).putExtra("DEBUG", true);
		// Start and bind both run as a runtime task; onServiceConnected arrives later, after the
		// task has returned.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(runtime -> {
			context.startService(intent);
			context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		});
		// Returns true only once one of the two paths has set done within the limit.
		assertTrue(shell.runUntilDone(60));

		assertNull(failure);
		assertEquals(List.of(PinPad.ADDRESS), addresses);
		assertEquals("I9004187", terminalId);
		assertNull(serialNo);
		// The exact order of the requests the pad recorded over the whole session, from initialize
		// through disconnect.
		assertEquals("[97, 44, 87|ML, 87|PE, 97, 97, 87|TB]", PinPad.pad().journal().toString());
		// After disconnect, PclService must be the next service the shadow application records as
		// stopped.
		assertEquals(PclService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		try {
			// The address and event handler are set before connect(), so the terminalConnected
			// callback reaches this test.
			service = ((TerminalService.TerminalBinder) binder).getService();
			addresses = service.getTerminalAddresses();
			service.setBluetoothAddress(addresses.get(0));
			service.setEventHandler(this);
			service.connect();
		} catch (Exception e) {
			// A failed setup sets done at once, so the test does not wait out the whole limit.
			failure = e;
			shell.run("done = true", "failed");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void terminalConnected() {
		// The polls below block for up to 30 seconds each, so the calls run on a fresh thread
		// instead of the thread delivering terminalConnected.
		new Thread(() -> {
			try {
				service.initialize();
				// A poll that times out returns null, which fails this assertEquals.
				assertEquals("completed", events.poll(30, TimeUnit.SECONDS));
				terminalId = service.getTerminalId();
				serialNo = service.getSerialNo();
				service.setTip(true);
				// setTip must give a receipt first, then its completion.
				assertTrue(events.poll(30, TimeUnit.SECONDS) instanceof TerminalReceipt);
				assertEquals("completed", events.poll(30, TimeUnit.SECONDS));
				service.disconnect();
			} catch (Throwable e) {
				failure = e;
			}
			// Runs whether or not a step threw, so the test thread always wakes.
			shell.run("done = true", "called");
		}).start();
	}

	@Override
	public void terminalDisconnected() {
		events.add("disconnected");
	}

	@Override
	public void processDisplay(String displayMessage) {
	}

	@Override
	public void processStatus(int statusResponse) {
	}

	@Override
	public void processReceipt(TerminalReceipt terminalReceipt) {
		events.add(terminalReceipt);
	}

	@Override
	public void processTransactionCompleted() {
		events.add("completed");
	}
}
