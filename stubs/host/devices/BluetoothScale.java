package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Bluetooth weighing scale (serial port profile): once connected it sends a weight
 * line every 100 ms, "ST" when the weight is stable and "US" while it settles. The load on its pan
 * comes from the setting scale.weight (kg): the empty pan first, then the load settling.
 */
public final class BluetoothScale {
	public static final String NAME = "SCALE-BT";
	public static final String ADDRESS = "00:11:22:33:44:57";

	private BluetoothScale() {
	}

	public static void attach() {
		Bluetooth.bond(NAME, ADDRESS, BluetoothScale::serve);
	}

	private static void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		double load = Double.parseDouble(System.getProperty("scale.weight", "1.235"));
		System.out.println("scale: connected, load on the pan " + load + " kg");
		double[] readings = {0, 0, load * 0.6, load * 0.97, load, load, load};
		for (int i = 0; ; i++) {
			double weight = readings[Math.min(i, readings.length - 1)];
			boolean stable = i < 2 || i >= readings.length - 2;
			String line = String.format("%s,GS,+%07.3fkg", stable ? "ST" : "US", weight);
			toApp.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
			if (i < 20) {
				System.out.println("scale: " + line);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
