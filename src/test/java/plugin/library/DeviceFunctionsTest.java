/*
 * Calls plugin.library's device functions from Lua in a Corona shell. System properties set the
 * scale reading or switch the fiscal core or device manager off. Each Lua callback stores its
 * arguments in globals and sets done, which run() waits up to 40 for.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ansca.corona.CoronaShell;

@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionsTest {
	/**
	 * Single quotes make this a Lua string argument that can be pasted straight into the chunk.
	 * Two Tea at 2.50 make a 5.00 sale.
	 */
	private static final String SALE = "'{\"command\":\"sale\",\"items\":[{\"name\":\"Tea\",\"price\":2.50,\"qty\":2}]}'";

	private final CoronaShell shell = new CoronaShell();

	@After
	public void stop() {
		shell.stop();
		System.clearProperty("cas.weight");
		System.clearProperty("mspos.fiscalcore");
		System.clearProperty("itg.devicemanager");
	}

	private void run(String lua) throws InterruptedException {
		shell.start("local library = require 'plugin.library'\n" + lua, "devices");
		assertTrue(shell.runUntilDone(40));
	}

	@Test
	public void scaleCASSendsTheWeightOfTheFrameWithItsUnit() throws Exception {
		System.setProperty("cas.weight", "-2.345");
		run("library.scaleCAS(function(w) weight = w; done = true end, '0', 'CAS-SCALE')");
		// The reading keeps its minus sign and three decimals, and gains the unit.
		assertEquals("-2.345 kg", shell.global("weight"));
	}

	@Test
	public void fiscalCoreAnswersEachRequestFromItsJournal() throws Exception {
		// The second request is made inside the first callback, so the reply checked belongs to
		// the second: receipt 2, with a shift total of 10.00 from two 5.00 sales.
		run("library.MSPOSFiscalCore(function() library.MSPOSFiscalCore(function(r) reply = r; done = true end, "
				+ SALE + ") end, " + SALE + ")");
		assertEquals("{\"receipt\":2,\"total\":\"5.00\",\"result\":0,\"shiftTotal\":\"10.00\"}", shell.global("reply"));
	}

	@Test
	public void missingFiscalCoreGivesNilAndTheError() throws Exception {
		System.setProperty("mspos.fiscalcore", "off");
		run("library.MSPOSFiscalCore(function(r, e) reply, err = tostring(r), e; done = true end, " + SALE + ")");
		assertEquals("nil", shell.global("reply"));
		assertEquals("MSPOS fiscal core service not found", shell.global("err"));
	}

	@Test
	public void deviceManagerAnswersTheRequest() throws Exception {
		run("library.ITGDeviceManager(function(a) answer = a; done = true end, '{\"command\":\"connect\",\"device\":\"printer\"}')");
		assertEquals("{\"result\":0,\"device\":\"printer\",\"state\":\"connected\"}", shell.global("answer"));
	}

	@Test
	public void missingOrCancelledDeviceManagerGivesMinusOne() throws Exception {
		System.setProperty("itg.devicemanager", "off");
		run("library.ITGDeviceManager(function(a) answer = a; done = true end, '{\"command\":\"status\"}')");
		assertEquals("-1", shell.global("answer"));
		// The shell is stopped and the property cleared, so in the second run the service is
		// present and the malformed request alone gives -1.
		shell.stop();
		System.clearProperty("itg.devicemanager");
		run("library.ITGDeviceManager(function(a) answer = a; done = true end, 'not json')");
		assertEquals("-1", shell.global("answer"));
	}
}
