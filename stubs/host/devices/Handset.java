package devices;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

/**
 * Stand-in for the handset's own parts: its SD card (mounted; the app's log directory, setting
 * logger.dir, lies under target/sdcard here), its Wi-Fi radio (on at the start, says when it is
 * switched), and its screen (size from the setting screen, Robolectric qualifiers such as
 * w1280dp-h800dp; says which orientation the app asks for). The two shadows below are listed in
 * robolectric.properties.
 */
public final class Handset {
	private static boolean quiet;

	private Handset() {
	}

	public static void attach() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("logger.dir", System.getProperty("logger.dir",
				new File("target/sdcard/Files/Smarttouch").getAbsolutePath()));
		quiet = true;
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		quiet = false;
		String screen = System.getProperty("screen");
		if (screen != null) {
			RuntimeEnvironment.setQualifiers(screen);
		}
	}

	/** The Wi-Fi radio. */
	@Implements(WifiManager.class)
	public static class Wifi extends ShadowWifiManager {
		@Override
		@Implementation
		protected boolean setWifiEnabled(boolean enabled) {
			if (!quiet) {
				System.out.println("wifi: radio " + (enabled ? "on" : "off"));
			}
			return super.setWifiEnabled(enabled);
		}
	}

	/** The screen's part of an activity: it turns as the activity asks. */
	@Implements(Activity.class)
	public static class Screen extends ShadowActivity {
		@Override
		@Implementation
		protected void setRequestedOrientation(int orientation) {
			System.out.println("screen: orientation " + (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
					? "landscape (sensor)" : orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					? "portrait (sensor)" : String.valueOf(orientation)));
			super.setRequestedOrientation(orientation);
		}
	}
}
