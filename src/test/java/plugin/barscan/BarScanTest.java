/*
 * Drives the barscan Lua plugin through a Corona shell. The Lua chunk calls barscan.show with a
 * listener that copies the event's fields into globals and sets done. Each test sets system
 * properties that choose the camera image or the user's action, then reads those globals back.
 */
package plugin.barscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ansca.corona.CoronaShell;

@RunWith(RobolectricTestRunner.class)
public class BarScanTest {
	private static final String SCAN = "local barscan = require 'plugin.barscan'\n"
			+ "barscan.show(function(event)\n"
			+ "  name, provider, response, isError = event.name, event.provider, event.response, tostring(event.isError)\n"
			+ "  done = true\n"
			+ "end)\n";

	private final CoronaShell shell = new CoronaShell();

	@After
	public void stop() {
		shell.stop();
		System.clearProperty("camera.image");
		System.clearProperty("user");
	}

	private void scan() throws InterruptedException {
		shell.start(SCAN, "scan");
		// runUntilDone(30) must report that done was set; otherwise the listener never ran.
		assertTrue(shell.runUntilDone(30));
	}

	@Test
	public void showSendsTheDecodedBarcodeToTheListener() throws Exception {
		System.setProperty("camera.image", "examples/qr.png");
		scan();
		assertEquals("success", shell.global("name"));
		assertEquals("BarScan", shell.global("provider"));
		assertEquals("false", shell.global("isError"));
		assertEquals("{\"barcode\":\"https://example.com/receipt/42\",\"typeName\":\"QR_CODE\"}", shell.global("response"));
	}

	@Test
	public void dismissedScannerSendsCancelled() throws Exception {
		System.setProperty("user", "back");
		scan();
		assertEquals("cancelled", shell.global("name"));
		assertEquals("false", shell.global("isError"));
	}

	@Test
	public void addMaskPrintsItsNotice() {
		// print is replaced so that the notice lands in a global. The line after addMask shows
		// that the call returns instead of raising a Lua error.
		shell.start("print = function(text) notice = text end\n"
				+ "require('plugin.barscan').addMask()\n"
				+ "after = 'went on'\n", "addMask");
		assertEquals("barscan.addMask() is not availible on the Android platform.", shell.global("notice"));
		assertEquals("went on", shell.global("after"));
	}
}
