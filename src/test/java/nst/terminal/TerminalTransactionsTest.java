/*
 * Runs the money commands against a pad and gateway attached for each test, with the device type
 * chosen per test. run() waits for each command's receipt and then its completion. After each
 * command, booked() reads the gateway's last card_present line to show what reached the host.
 * Display and status events are dropped, so the shared events queue holds only what the tests poll
 * for.
 */
package nst.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.Bluetooth;
import devices.Gateway;
import devices.PinPad;

/**
 * The money commands that callers run through Terminal.executeTerminalCommand, with two amounts,
 * over an RFCOMM connection to the PIN pad (a chip card in its reader) and the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalTransactionsTest extends PadTerminal {
	/**
	 * Every money test runs once per amount, so the gateway must book both 1234 and 25000 cents.
	 */
	private static final String[] AMOUNTS = {"12.34", "250.00"};

	/**
	 * The pad type and entry properties are set before the devices are attached and the terminal
	 * connects. clearSettings removes them after each test so no test inherits them.
	 */
	private void connect(String deviceType) throws Exception {
		System.setProperty("pinpad.type", deviceType);
		System.setProperty("pinpad.entry", "C");
		Bluetooth.reset();
		PinPad.attach();
		Gateway.attach();
		Terminal.setHost(System.getProperty("callelia.host"));
		connect();
	}

	@After
	public void clearSettings() {
		System.clearProperty("pinpad.type");
		System.clearProperty("pinpad.entry");
	}

	// Only receipts and completions are awaited here.
	@Override
	public void processDisplay(String display) {
	}

	/**
	 * Status updates are dropped as well, keeping them out of the queue that run() polls.
	 */
	@Override
	public void processStatus(int status) {
	}

	/** Runs the command; its receipt comes, then its completion (after the pad's reset). */
	private TerminalReceipt run(Command command) throws InterruptedException {
		terminal.executeTerminalCommand(new TerminalCommand(terminal, command));
		// Waits up to 30 seconds for each event. A timeout yields null, which the cast passes
		// through, so the asserts that follow are what fail.
		TerminalReceipt receipt = (TerminalReceipt) events.poll(30, TimeUnit.SECONDS);
		assertEquals("completed", events.poll(30, TimeUnit.SECONDS));
		return receipt;
	}

	/** The gateway's last card_present line. */
	private static String booked() {
		List<String> journal = Gateway.gateway().journal();
		// reduce keeps the right-hand value, which leaves the last matching line. With no match
		// the result is an empty string, which fails every startsWith or contains check and is
		// printed as the assert message.
		return journal.stream().filter(line -> line.startsWith("card_present")).reduce((a, b) -> b).orElse("");
	}

	@Test
	public void keyExchangeOnAnI6Pad() throws Exception {
		connect("I6");
		TerminalReceipt keys = run(new KeyExchange());
		assertEquals("007 I6004187", keys.getResponseCode() + " " + keys.getTerminalId());
		assertTrue(booked(), booked().startsWith("card_present I6004187 code 90 ") && booked().contains("-> 000 approved"));
	}

	@Test
	public void chipPreauthThenEmvCompletion() throws Exception {
		connect("I9");
		for (String amount : AMOUNTS) {
			TerminalReceipt preauth = run(new CreditPreAuth("e" + amount, amount, null, null, "cust", "07"));
			assertEquals("000 C A0000000041010", preauth.getResponseCode() + " " + preauth.getPanEntry() + " " + preauth.getAid());
			TerminalReceipt completion = run(new EmvPreAuthCompletion("e" + amount, preauth.getTransactionNo(), amount, null, null,
					null, "07", preauth.getEmvCompletionData()));
			assertEquals("true 0", completion.getCompleted() + " " + completion.getErrorCode());
			// The gateway books cents without a decimal point: 12.34 is looked for as 1234 and
			// 250.00 as 25000.
			assertTrue(booked(), booked().contains(" code 02 order e" + amount) && booked().contains(amount.replace(".", "") + " -> 000"));
		}
	}

	@Test
	public void cashBackAndSurchargePurchases() throws Exception {
		connect("I9");
		for (String amount : AMOUNTS) {
			assertEquals(0, run(new CashBackPurchase("c" + amount, amount, "20.00", "cust")).getErrorCode());
			assertTrue(booked(), booked().contains(" code 00 order c" + amount) && booked().contains(amount.replace(".", "") + " -> 000"));
			assertEquals(0, run(new SurchargePurchase("s" + amount, amount, "1.00", "1.50", "cust")).getErrorCode());
			assertTrue(booked(), booked().contains(" code 00 order s" + amount) && booked().contains(amount.replace(".", "") + " -> 000"));
		}
	}

	@Test
	public void purchaseWithTipOnCarriesTheTipTheCustomerAdded() throws Exception {
		connect("I9");
		// setTip runs as a command of its own, so its receipt and completion are drained here
		// before the purchases start.
		terminal.setTip(true);
		assertTrue(events.poll(30, TimeUnit.SECONDS) instanceof TerminalReceipt);
		assertEquals("completed", events.poll(30, TimeUnit.SECONDS));
		for (String amount : AMOUNTS) {
			TerminalReceipt tipped = run(new Purchase("t" + amount, amount, null, null, "cust", "07"));
			long cents = Long.parseLong(amount.replace(".", ""));
			// The customer adds 15 percent in integer cents. For 1234, 1234 * 15 / 100 = 185 gives
			// a tip of 1.85 and a booked amount of 1419. For 25000 the tip is 3750, shown as
			// 37.50, and 28750 is booked.
			String tip = String.format("%d.%02d", cents * 15 / 100 / 100, cents * 15 / 100 % 100);
			assertEquals(tip, tipped.getTipAmount());
			assertTrue(booked(), booked().contains(" amount " + (cents + cents * 15 / 100) + " order amount ")
					&& booked().endsWith("-> 000 approved auth " + tipped.getAuthCode()));
		}
	}

	@Test
	public void safStoresWhatTheGatewayMissedAndForwardsIt() throws Exception {
		connect("I9");
		TerminalReceipt empty = run(new SafAdmin("85", "saf0"));
		assertEquals("0 0", empty.getSafCount() + " " + empty.getErrorCode());
		terminal.getSped().enableSaf();
		Terminal.setHost("127.0.0.1:1");
		for (String amount : AMOUNTS) {
			assertEquals(108, run(new Purchase("o" + amount, amount, null, null, "cust", "07")).getErrorCode());
		}
		TerminalReceipt stored = run(new SafAdmin("85", "saf1"));
		// Two records are held. The amount and auth code shown belong to the 250.00 purchase, the
		// later of the two.
		assertEquals("2 250.00 SAF2", stored.getSafCount() + " " + stored.getAmount() + " " + stored.getAuthCode());
		Terminal.setHost(System.getProperty("callelia.host"));
		for (String amount : AMOUNTS) {
			// Each forward is checked against the gateway's last booked line, so the stored
			// purchases must arrive one per call, in the order they were made.
			run(new SafAdmin("76", "up" + amount));
			assertTrue(booked(), booked().contains(amount.replace(".", "") + " -> 000 approved"));
		}
		// Once both records are forwarded, the store reports none left.
		assertEquals("0", run(new SafAdmin(null, "saf2")).getSafCount());
	}
}
