package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for a CAS scale on Bluetooth (bonded as CAS-SCALE): ENQ is answered by ACK, DC1 by one
 * weight frame (SOH STX, state, sign, weight, unit, BCC, ETX EOT) carrying the weight that
 * -Dcas.weight sets, in kg. -Dcas.scale=off leaves the scale unbonded.
 */
public final class CasScale {
	private CasScale() {
	}

	public static void attach() {
		if (!"off".equals(System.getProperty("cas.scale"))) {
			Bluetooth.bond("CAS-SCALE", "CA:5C:A1:E0:00:01", CasScale::serve);
		}
	}

	private static void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		for (int b; (b = fromApp.read()) >= 0;) {
			if (b == 0x05) {
				System.out.println("cas-scale: ENQ, answered by ACK");
				toApp.write(0x06);
			} else if (b == 0x11) {
				BigDecimal weight = new BigDecimal(System.getProperty("cas.weight", "0.000"));
				String fields = "S" + (weight.signum() < 0 ? "-" : " ")
						+ String.format(Locale.ROOT, "%6.3f", weight.abs()) + "kg";
				byte[] frame = ("\u0001\u0002" + fields + "\u0000\u0003\u0004").getBytes(StandardCharsets.US_ASCII);
				for (int i = 2; i < 12; i++) {
					frame[12] ^= frame[i];
				}
				System.out.println("cas-scale: DC1, answered by a weight frame: " + fields);
				toApp.write(frame);
			} else {
				System.out.println("cas-scale: ignores byte " + b);
			}
		}
	}
}
