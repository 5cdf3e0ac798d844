package devices;

/**
 * The stand-ins that play the devices, the other apps and the servers of a run. The shell attaches
 * each before the script runs: every class named here has a public static attach() that bonds its
 * Bluetooth device, starts its loopback server, or registers the app or service it plays.
 */
public final class StandIns {
	private static final String[] ALL = {
		"devices.UsbPrinter",
		"devices.BluetoothScale",
		"devices.MiniFp",
		"devices.StboxServer",
		"devices.WebServer",
		"devices.OtherApps",
		"devices.Handset",
		"devices.CardReader",
		"devices.PaymentApi",
		"devices.LanPrinter",
		"devices.BluetoothPrinter",
		"devices.SunmiPrinter",
		"devices.CasScale",
		"devices.MsposFiscalCore",
		"devices.ItgDeviceManager",
	};

	private StandIns() {
	}

	public static void attachAll() throws ReflectiveOperationException {
		Bluetooth.reset();
		for (String standIn : ALL) {
			Class.forName(standIn).getMethod("attach").invoke(null);
		}
	}
}
