package devices;

import android.bluetooth.BluetoothClass;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Bluetooth receipt printer: a bonded device "BT Printer" (00:11:22:33:44:55, device
 * class imaging/printer) that prints what each connection sends (ReceiptPrinter) as
 * "bluetooth printer: ...".
 */
public final class BluetoothPrinter {
	public static final String NAME = "BT Printer";
	public static final String ADDRESS = "00:11:22:33:44:55";

	private BluetoothPrinter() {
	}

	public static void attach() {
		ReceiptPrinter.clear();
		shadowOf(Bluetooth.bond(NAME, ADDRESS, (fromApp, toApp) -> ReceiptPrinter.print("bluetooth printer", fromApp)))
				.setBluetoothClass(new BluetoothClass(0x680));
	}
}
