/*
 * Tests the library's service calls: HTTP requests, the internet probe, the device-manager check
 * and YODO payments. Each test runs Lua through LuaRun and reads the globals the callbacks set.
 * Tests that change system properties rely on stop to clear them.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final LuaRun lua = new LuaRun();

	@After
	public void stop() {
		lua.stop();
		// Cleared here because tests set them, so the next test starts without them.
		System.clearProperty("yodo.cancel");
		System.clearProperty("vchasno.installed");
	}

	@Test
	public void httpRequestHandsTheBodyOn200AndErrorOtherwise() throws Exception {
		// The second request runs inside the first callback, so its result is only known once the
		// first one has ended.
		lua.run("lib.httpRequest(function(body) ok = body\n"
				+ "  lib.httpRequest(function(body) refused = body; done = true end,\n"
				+ "    'http://127.0.0.1:8480/orders', '', '{}')\n"
				+ "end, 'http://127.0.0.1:8480/orders', 'Bearer 42', '{\"table\":7}')\n");
		// The answer wraps the sent body as "order" and adds id 1.
		assertEquals("{\"id\":1,\"order\":{\"table\":7}}", lua.shell.global("ok"));
		assertEquals("error", lua.shell.global("refused"));
	}

	@Test
	public void checkInternetHandsTheProbeResultToTheCallback() throws Exception {
		lua.run("lib.checkInternet(function(up) online = tostring(up); done = true end)\n");
		assertEquals("false", lua.shell.global("online"));
	}

	@Test
	public void checkDmvcTellsWhetherTheDeviceManagerIsInstalled() throws Exception {
		lua.run("lib.checkDMVC(function(installed) found = tostring(installed) end)\n"
				+ "done = true\n");
		assertEquals("true", lua.shell.global("found"));
		// The first runtime stops before the property is set, so the new LuaRun sees the app as
		// missing.
		lua.stop();
		System.setProperty("vchasno.installed", "false");
		LuaRun missing = new LuaRun();
		try {
			missing.run("lib.checkDMVC(function(installed) found = tostring(installed) end)\n"
					+ "done = true\n");
			assertEquals("false", missing.shell.global("found"));
		} finally {
			missing.stop();
		}
	}

	@Test
	public void yodoHandsThePaymentOrTheCancelToTheCallback() throws Exception {
		lua.run("lib.YODOFunction(function(result) paid = result\n"
				+ "  lib.YODOFunction(function(result) cancelled = result; done = true end, 'abc')\n"
				+ "end, '12.30')\n");
		// A payment of 12.30 comes back as one semicolon-separated line, while the amount 'abc'
		// gives "-1".
		assertEquals("100001;12.30;13.00;0.70;0.00", lua.shell.global("paid"));
		assertEquals("-1", lua.shell.global("cancelled"));
		// with no app to take the payment, the callback gets the cancel as well
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.removeResolveInfosForIntent(new Intent("co.yodo.launcher.POS"), "co.yodo.launcher.POS");
		// With checkActivities on, starting an intent that no activity resolves fails instead of
		// passing quietly.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Resets done to false, because the first run left it true and runUntilDone would
		// otherwise return at once.
		lua.shell.run(LuaRun.LIB + "done = false\nlib.YODOFunction(function(result) missing = result; done = true end, '12.30')\n", "test");
		assertTrue(lua.shell.runUntilDone(10));
		assertEquals("-1", lua.shell.global("missing"));
	}
}
