/*
 * Tests the PIN pad's own commands. Before each test the Bluetooth stack is reset, a fresh pad is
 * attached and the terminal connects. Each test then runs commands and reads the events that
 * follow, in order, through next(). It checks receipts and the pad's recorded modes, resets and
 * command journal.
 */
package nst.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.Bluetooth;
import devices.PinPad;

/** The PIN pad's own commands through Terminal.executeTerminalCommand. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest extends PadTerminal {
	/**
	 * Runs before every test, so each test starts with the pad already initialized by connect(),
	 * which is what the first test checks.
	 */
	@Before
	public void attach() throws Exception {
		Bluetooth.reset();
		PinPad.attach();
		connect();
	}

	/** Runs the command; its receipt comes, then its completion (after the pad's reset). */
	private TerminalReceipt run(Command command) throws InterruptedException {
		terminal.executeTerminalCommand(new TerminalCommand(terminal, command));
		TerminalReceipt receipt = (TerminalReceipt) next();
		// The completion has to be the event straight after the receipt, so any event in between
		// fails the run.
		assertEquals("completed", next());
		return receipt;
	}

	@Test
	public void initializeReadsTheSerialNumberAndSetsTheModes() {
		assertEquals("I9004187", terminal.getTerminalId());
		assertTrue(PinPad.pad().modes().contains("ML") && PinPad.pad().modes().contains("PE"));
		// The journal lists what the pad received during connect(), in order, with the two mode
		// settings between the other commands.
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
		// Cancel is not sent through run() because it yields a display message and a pad reset,
		// not a receipt followed by a completion.
		terminal.executeTerminalCommand(new TerminalCommand(terminal, new Cancel()));
		assertEquals("display CANCELLED\n ", next());
		assertEquals(resets + 1, PinPad.pad().resets());
	}

	/** reset closes the terminal and initializes it again, which opens it: messages show, no error 118. */
	@Test
	public void resetLeavesTheTerminalOpen() throws Exception {
		terminal.reset();
		terminal.showApprovedEn();
	}
}
