/*
 * Runs each money call of TerminalService against the gateway that the callelia.host property
 * names. run() stores a Calls body, starts and binds the service, and waits for done.
 * onServiceConnected sets the host, store, token and a completion wait of 1 before connect().
 * terminalConnected initializes on a worker thread and then runs the body. Receipts and
 * completions pass through the events queue, where receipt() and approved() read each call's pair
 * and check it against the gateway journal. run() rethrows a failure from any of these threads as
 * an AssertionError.
 */
package com.callelia.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import devices.Gateway;
import devices.PinPad;

/**
 * The service's money calls, made as CalleliaFunction makes its own (start, bind, connect the
 * first paired pad to the gateway that callelia.host names, initialize on connect), each with two
 * amounts; each receipt is checked against what the gateway stand-in booked.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalServiceTransactionsTest implements ServiceConnection, TerminalEventsHandler {
	/**
	 * Each test loops over both amounts. The gateway books an amount without its dot, so "12.34"
	 * is booked as 1234.
	 */
	private static final String[] AMOUNTS = {"12.34", "250.00"};

	/**
	 * A test's body. It runs on the worker thread only after initialize has completed, and it may
	 * throw so that failures land in failure.
	 */
	interface Calls {
		void run(TerminalService service) throws Exception;
	}

	private final CoronaShell shell = new CoronaShell();
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private TerminalService service;
	/**
	 * Set by run() before the service starts, then read on the worker thread.
	 */
	private Calls calls;
	private Throwable failure;

	@After
	public void stop() {
		shell.stop();
	}

	private void run(Calls calls) throws Exception {
		this.calls = calls;
		shell.start("", "caller");
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, TerminalService.class).putExtra("DEBUG", true);
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(runtime -> {
			context.startService(intent);
			context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		});
		// A longer limit than the single-call test, since a body makes several gateway round
		// trips.
		assertTrue(shell.runUntilDone(180));
		if (failure != null) {
			// Wrapping reports on the test thread an exception or assertion error raised on the
			// worker thread.
			throw new AssertionError(failure);
		}
	}

	/** The receipt of the call just made; its completion follows. */
	private TerminalReceipt receipt() throws InterruptedException {
		// The receipt comes first and the completion second. On a timeout both polls return null
		// and the completion check fails.
		Object receipt = events.poll(30, TimeUnit.SECONDS);
		assertEquals("completed", events.poll(30, TimeUnit.SECONDS));
		return (TerminalReceipt) receipt;
	}

	/** The approved receipt of the call just made, which the gateway's last card_present line books. */
	private TerminalReceipt approved(String code, String amount) throws InterruptedException {
		TerminalReceipt r = receipt();
		// The three fields are joined into one string so that a mismatch shows all of them.
		assertEquals("000 " + amount + " 0", r.getResponseCode() + " " + r.getAmount() + " " + r.getErrorCode());
		List<String> journal = Gateway.gateway().journal();
		// reduce((a, b) -> b) keeps the last card_present line; get() throws if the gateway booked
		// none.
		String booked = journal.stream().filter(line -> line.startsWith("card_present")).reduce((a, b) -> b).get();
		// Example: a "12.34" purchase with code "00" must contain " code 00 ", " txn <receipt
		// transaction no> " and " amount 1234 ", and must end with " -> 000 approved auth <receipt
		// auth code>". The booked line is the failure message.
		assertTrue(booked, booked.contains(" code " + code + " ") && booked.contains(" txn " + r.getTransactionNo() + " ")
				&& booked.contains(" amount " + amount.replace(".", "") + " ") && booked.endsWith(" -> 000 approved auth " + r.getAuthCode()));
		return r;
	}

	@Test
	public void purchaseAndItsCorrection() throws Exception {
		run(service -> {
			for (String amount : AMOUNTS) {
				service.purchase("p" + amount, amount, null, null, "cust", "07", "12", "Main St", "K1A0B1", "123");
				TerminalReceipt purchase = approved("00", amount);
				List<String> journal = Gateway.gateway().journal();
				// After the card_present line, the gateway's final line records the order amount
				// as given, with its dot.
				assertTrue(journal.get(journal.size() - 1).contains(" order amount " + amount + " -> "));
				// The pad request holds the amount without its dot, eleven empty fields, then "0",
				// and then the "12" and "Main St" arguments joined by a space, followed by the
				// postal code.
				assertTrue(PinPad.pad().journal().contains("00|" + amount.replace(".", "") + "|".repeat(11) + "0|12 Main St|K1A0B1"));
				// The correction names the purchase by its receipt's transaction number, so it can
				// only follow approved().
				service.purchaseCorrection("p" + amount, amount, purchase.getTransactionNo(), null, null, "07");
				approved("11", amount);
			}
		});
	}

	@Test
	public void refundOfAPurchaseAndIndependentRefund() throws Exception {
		run(service -> {
			for (String amount : AMOUNTS) {
				service.purchase("r" + amount, amount, null, null, "cust", "07");
				TerminalReceipt purchase = approved("00", amount);
				service.refund("r" + amount, amount, purchase.getTransactionNo(), null, null, "07");
				approved("04", amount);
				// The card number and expiry are passed directly. The receipt shows the PAN with
				// only its first six and last four digits, and entry mode M.
				service.independentRefund("i" + amount, amount, "4242424242424242", "1229", "07");
				TerminalReceipt independent = approved("04", amount);
				assertEquals("424242******4242 M", independent.getPan() + " " + independent.getPanEntry());
			}
		});
	}

	@Test
	public void preauthAndItsCompletion() throws Exception {
		run(service -> {
			for (String amount : AMOUNTS) {
				service.creditPreauth("a" + amount, amount, null, null, "cust", "07");
				TerminalReceipt preauth = approved("01", amount);
				// The completion refers to the preauth by its receipt's transaction number.
				service.creditPreauthCompletion("a" + amount, amount, preauth.getTransactionNo(), null, null, "07");
				approved("02", amount);
				List<String> journal = Gateway.gateway().journal();
				// The completion leaves three journal lines in order: emv_data_add for the order
				// and preauth transaction, a lookup ending in "found", then the last line.
				assertTrue(journal.get(journal.size() - 3).startsWith("emv_data_add order a" + amount + " txn " + preauth.getTransactionNo()));
				assertTrue(journal.get(journal.size() - 2).endsWith(preauth.getTransactionNo() + " found"));
			}
		});
	}

	@Test
	public void initializationForcePostAndBatchClose() throws Exception {
		run(service -> {
			service.initialization();
			// Initialization books no card_present line, so only receipt() is used and approved()
			// is not.
			TerminalReceipt init = receipt();
			assertEquals("007 I9004187", init.getResponseCode() + " " + init.getTerminalId());
			for (String amount : AMOUNTS) {
				service.forcePost("f" + amount, amount, "4242424242424242", "1229", "AB1234", "07");
				// A force post carries its own auth code, which the approved receipt must echo.
				assertEquals("AB1234", approved("02", amount).getAuthCode());
			}
			service.batchClose();
			TerminalReceipt batch = receipt();
			// The batch counts the two force posts, 12.34 + 250.00 = 262.34. The gateway line
			// below books it as 26234.
			assertEquals("007 2 262.34", batch.getResponseCode() + " " + batch.getPurchaseCount() + " " + batch.getPurchaseAmount());
			List<String> journal = Gateway.gateway().journal();
			assertEquals("batch close I9004187 batch 1, V Purchase 2 for 26234", journal.get(journal.size() - 1));
		});
	}

	@Test
	public void declinedCardFailedLookupAndSilentGatewayEndInErrorReceipts() throws Exception {
		run(service -> {
			service.purchase("d1", "2000.00", null, null, "cust", "07");
			TerminalReceipt overLimit = receipt();
			// 2000.00 ends in error code 51, with the pad's code 051 in the message.
			assertEquals("51 Pospad Error Code: 051", overLimit.getErrorCode() + " " + overLimit.getErrorMessage());
			service.purchase("d2", "12.34", "4242424242424242", "0120", null, "07");
			assertEquals("51", receipt().getErrorCode());
			// Journal index 1 is the d2 purchase's booking, which the gateway declines with 054;
			// the receipt still carries error 51.
			assertTrue(Gateway.gateway().journal().get(1).endsWith("-> 054 declined"));
			service.creditPreauthCompletion("d1", "12.34", "660001", null, null, "07");
			TerminalReceipt noPreauth = receipt();
			assertEquals("109 Data sent to host could not be processed.", noPreauth.getErrorCode() + " " + noPreauth.getErrorMessage());
			// No transaction 660001 exists at the gateway, so the lookup fails and the receipt
			// gives error 109.
			assertTrue(Gateway.gateway().journal().get(2).endsWith("txn 660001 not found"));
			service.setHost("127.0.0.1:1");
			service.purchase("d3", "12.34", null, null, "cust", "07");
			TerminalReceipt silent = receipt();
			assertEquals("108 Could not send transaction to host.", silent.getErrorCode() + " " + silent.getErrorMessage());
		});
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		try {
			service = ((TerminalService.TerminalBinder) binder).getService();
			service.setBluetoothAddress(service.getTerminalAddresses().get(0));
			service.setHost(System.getProperty("callelia.host"));
			service.setStoreId("store5");
			service.setApiToken("token5");
			// Set before connect(), like the other settings, so that initialize and every call use
			// it.
			service.setTransactionCompleteWait(1);
			service.setEventHandler(this);
			service.connect();
		} catch (Exception e) {
			failure = e;
			shell.run("done = true", "failed");
		}
	}

	@Override
	public void terminalConnected() {
		new Thread(() -> {
			try {
				service.initialize();
				assertEquals("completed", events.poll(30, TimeUnit.SECONDS));
				// The body starts only after initialize's completion is taken, so its first poll
				// gets its own call's receipt.
				calls.run(service);
			} catch (Throwable e) {
				failure = e;
			}
			// Runs on success and on failure alike, so runUntilDone always returns.
			shell.run("done = true", "called");
		}).start();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void terminalDisconnected() {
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
