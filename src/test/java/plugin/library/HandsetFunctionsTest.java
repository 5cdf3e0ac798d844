/*
 * Runs plugin.library's handset functions from Lua through LuaRun and checks their effects outside
 * Lua. These are the activity's requested orientation, the log file in the logger directory, and
 * the hotspot function's Wi-Fi state and log output.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;

import com.ansca.corona.CoronaEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandsetFunctionsTest {
	private final LuaRun lua = new LuaRun();

	@After
	public void stop() {
		lua.stop();
	}

	@Test
	public void orientationMeasuresTheScreenOrTurnsIt() throws Exception {
		lua.run("small = lib.orientation('0')\nturned = lib.orientation('1')\ndone = true\n");
		assertEquals("1", lua.shell.global("small"));
		assertEquals("0", lua.shell.global("turned"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
				CoronaEnvironment.getCoronaActivity().getRequestedOrientation());
	}

	@Test
	public void loggerWritesRecordsOnlyWhileEnabled() throws Exception {
		// The logger.dir property can move the log. Deleting the file first keeps records from
		// earlier runs out of the counts.
		File log = new File(System.getProperty("logger.dir", "target/sdcard/Files/Smarttouch"), "SmartTouchPos_Log.txt");
		log.delete();
		// Each scaleFunction call with an unknown scale writes a furri start record only while
		// logging is on, so the second call adds nothing. Logger('yes') returns error.
		lua.run("on = lib.Logger(1)\nlib.scaleFunction(function() end, '0', 'NO-SUCH-SCALE')\n"
				+ "off = lib.Logger(0)\nlib.scaleFunction(function() end, '0', 'NO-SUCH-SCALE')\n"
				+ "wrong = lib.Logger('yes')\ndone = true\n");
		assertEquals("done", lua.shell.global("on"));
		assertEquals("error", lua.shell.global("wrong"));
		String records = new String(Files.readAllBytes(log.toPath()));
		assertTrue(records, records.contains(" Logging enabled\r\n"));
		// split yields one more piece than there are matches, hence the minus one.
		assertEquals(records, 1, records.split("furri start").length - 1);
		assertFalse(records, records.contains("Logging disabled"));
	}

	@Test
	public void enableWifiSpotTurnsWifiOffAndLogsTheMissingHotspotCall() throws Exception {
		lua.run("lib.enableWIFISPOT()\ndone = true\n");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		assertFalse(wifi.isWifiEnabled());
		// The first log record under the class's toString tag carries the NoSuchMethodException
		// from the hotspot call.
		assertTrue(ShadowLog.getLogsForTag(EnableWIFISPOT.class.toString()).get(0).throwable
				instanceof NoSuchMethodException);
	}
}
