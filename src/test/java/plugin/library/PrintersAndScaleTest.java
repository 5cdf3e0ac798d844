/*
 * Checks the USB printer's code page, text, cut and drawer output, printString on all three
 * printer kinds, and the scale callback. Each test runs a Lua chunk through LuaRun and reads its
 * output or globals. The runner stops after each test.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintersAndScaleTest {
	private final LuaRun lua = new LuaRun();

	@After
	public void stop() {
		lua.stop();
	}

	@Test
	public void printUsbSendsCodePageTextCutAndDrawerToThePrinter() throws Exception {
		// The expected output shows code page 46 for windows-1251, each text line marked "| ", two
		// cuts, a drawer pulse and a beep.
		String out = lua.run("lib.printUsb('Привет\\nTOTAL 25.00', '2', '', '1D 56 41 10', '1B 70 00 19 FA')\n",
				"USB printer: disconnected").output();
		assertTrue(out, out.contains("USB printer: permission asked, granted\n"));
		assertTrue(out, out.contains("USB printer: [init]\nUSB printer: [code page 46 = windows-1251]\n"
				+ "USB printer: | Привет\nUSB printer: | TOTAL 25.00\nUSB printer: [cut]\nUSB printer: [cut]\n"
				+ "USB printer: [drawer pin 0 pulse 25/250]\nUSB printer: [beep]\nUSB printer: [init]\n"
				+ "USB printer: disconnected\n"));
	}

	@Test
	public void printStringPrintsCutsAndDisconnectsOnTheLanBluetoothAndUsbPrinters() throws Exception {
		// All three kinds get the same address; the output shows kind 0 on the Bluetooth printer,
		// 1 on USB and 2 on the LAN printer.
		String out = lua.run("for kind = 0, 2 do lib.printString(kind, '127.0.0.1', 'Чек ' .. kind) end\n",
				"USB printer: disconnected", "lan printer (connection 1): [GS V cut", "bluetooth printer: [GS V cut").output();
		assertTrue(out, out.contains("lan printer (connection 1): Чек 2\n"));
		assertTrue(out, out.contains("bluetooth printer: Чек 0\n"));
		assertTrue(out, out.contains("USB printer: | Чек 1\n") && out.contains("USB printer: [cut]\n"));
		assertTrue(out, out.contains("lan printer (connection 1): [GS V cut, feed 3]\n"));
		assertTrue(out, out.contains("bluetooth printer: [GS V cut, feed 3]\n"));
	}

	@Test
	public void scaleCallbackGetsTheFirstStableWeightAndCloseEndsIt() throws Exception {
		// Set only for this run and cleared in finally, so later tests never see this weight.
		System.setProperty("scale.weight", "0.750");
		try {
			// The callback closes the scale from inside itself, then sets done to end the run.
			lua.run("lib.scaleFunction(function(line) weight = line\n"
					+ "  closed = lib.scaleFunction(nil, '0', 'close'); done = true end, '0', 'SCALE-BT')\n");
		} finally {
			System.clearProperty("scale.weight");
		}
		// The weight 0.750 reaches the callback as the line +000.750kg, with a carriage return.
		assertEquals("ST,GS,+000.750kg\r", lua.shell.global("weight"));
		assertEquals("close", lua.shell.global("closed"));
	}
}
