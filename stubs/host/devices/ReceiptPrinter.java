package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The paper of the stand-in receipt printers (LAN, Bluetooth, Sunmi): prints what a printer gets
 * to standard output with the printer's name in front, and keeps the printed lines. print() reads
 * ESC/POS: text in CP1251 up to each line feed, commands by name, raster images as rows of dots (#).
 */
public final class ReceiptPrinter {
	private static final List<String> PRINTED = new ArrayList<>();
	private static final Charset CP1251 = Charset.forName("CP1251");

	private ReceiptPrinter() {
	}

	/** The lines printed since the stand-ins were attached, each with its printer's name in front. */
	public static synchronized List<String> printed() {
		return new ArrayList<>(PRINTED);
	}

	static synchronized void clear() {
		PRINTED.clear();
	}

	static synchronized void line(String printer, String text) {
		PRINTED.add(printer + ": " + text);
		System.out.println(printer + ": " + text);
	}

	/** Prints what comes from the app until it closes the connection. */
	static void print(String printer, InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			if (b >= 0x20 || b == '\r' || b == '\n') {
				if (b == '\n') {
					line(printer, text.toString(CP1251));
					text.reset();
				} else if (b != '\r') {
					text.write(b);
				}
				continue;
			}
			if (text.size() > 0) {
				line(printer, text.toString(CP1251));
				text.reset();
			}
			String command = command(printer, b, in);
			if (command != null) {
				line(printer, "[" + command + "]");
			}
		}
		if (text.size() > 0) {
			line(printer, text.toString(CP1251));
		}
	}

	private static String command(String printer, int b, InputStream in) throws IOException {
		int c = b == 0x1B || b == 0x1D ? in.read() : -1;
		if (b == 0x1B && c == '@') {
			return "ESC @ initialize";
		} else if (b == 0x1B && c == 't') {
			return "ESC t code page " + in.read();
		} else if (b == 0x1B && c == 'a') {
			return "ESC a align " + new String[] {"left", "center", "right"}[in.read() % 3];
		} else if (b == 0x1B && c == 'd') {
			return "ESC d feed " + in.read() + " lines";
		} else if (b == 0x1D && c == 'V') {
			int m = in.read();
			return "GS V cut" + (m == 65 || m == 66 ? ", feed " + in.read() : "");
		} else if (b == 0x1D && c == 'v') {
			in.read();
			in.read();
			int rowBytes = in.read() | in.read() << 8;
			int rows = in.read() | in.read() << 8;
			line(printer, "[GS v 0 raster image " + rowBytes * 8 + "x" + rows + "]");
			for (int y = 0; y < rows; y++) {
				StringBuilder row = new StringBuilder();
				for (int x = 0; x < rowBytes; x++) {
					int dots = in.read();
					for (int bit = 7; bit >= 0; bit--) {
						row.append((dots >> bit & 1) == 1 ? '#' : '.');
					}
				}
				line(printer, row.toString());
			}
			return null;
		} else if (b == 7) {
			return "BEL";
		}
		return String.format(c < 0 ? "0x%02X" : "0x%02X 0x%02X", b, c);
	}
}
