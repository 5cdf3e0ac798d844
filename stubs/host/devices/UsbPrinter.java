package devices;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for a USB receipt printer (ESC/POS) on the device's USB host port: a device with a
 * printer interface of protocol 2 (bulk OUT endpoint), whose permission the user grants when the
 * app asks. It prints the text it gets and names the commands ("[cut]"). The two shadows below
 * (listed in robolectric.properties) play the USB manager and the device connection.
 */
public final class UsbPrinter {
	private static final String NAME = "USB printer";
	private static UsbDevice device;
	private static final ByteArrayOutputStream LINE = new ByteArrayOutputStream();
	private static Charset codePage;
	private static int pending = -1;

	private UsbPrinter() {
	}

	/** Plugs the printer in, its permission not yet granted. */
	public static void attach() {
		ShadowUsbManager.reset();
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printer.setEndpoints(new UsbEndpoint[] {out, in});
		UsbConfiguration configuration = new UsbConfiguration(1, "receipt", 0xc0, 50);
		configuration.setInterfaces(new UsbInterface[] {printer});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "POS", "Receipt printer",
				"1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, false);
		synchronized (LINE) {
			LINE.reset();
			pending = -1;
			codePage = Charset.forName("IBM437");
		}
	}

	/** The printer's part of a bulk transfer: commands and text, byte by byte. */
	static void receive(byte[] data, int length) {
		synchronized (LINE) {
			for (int i = 0; i < length; i++) {
				int b = data[i] & 0xff;
				if (pending >= 0) {
					command(pending, b, data, i, length);
					i += skip(pending, data, i, length);
					pending = -1;
				} else if (b == 0x1b || b == 0x1d) {
					pending = b;
				} else if (b == '\n') {
					flush();
				} else if (b == 0x07) {
					say("[beep]");
				} else if (b != '\r') {
					LINE.write(b);
				}
			}
		}
	}

	private static void command(int prefix, int name, byte[] data, int at, int length) {
		int arg = at + 1 < length ? data[at + 1] & 0xff : -1;
		if (prefix == 0x1b && name == '@') {
			flush();
			codePage = Charset.forName("IBM437");
			say("[init]");
		} else if (prefix == 0x1b && name == 't') {
			codePage = Charset.forName(arg == 17 || arg == 73 ? "IBM866" : arg == 0 ? "IBM437" : "windows-1251");
			say("[code page " + arg + " = " + codePage + "]");
		} else if (prefix == 0x1b && name == '!') {
			say("[print mode " + arg + "]");
		} else if (prefix == 0x1b && name == 'a') {
			say("[align " + (arg == 1 ? "center" : arg == 2 ? "right" : "left") + "]");
		} else if (prefix == 0x1b && name == 'p') {
			say("[drawer pin " + arg + " pulse " + (at + 2 < length ? data[at + 2] & 0xff : -1) + "/"
					+ (at + 3 < length ? data[at + 3] & 0xff : -1) + "]");
		} else if (prefix == 0x1d && name == 'V') {
			flush();
			say("[cut]");
		} else {
			say(String.format("[command %02X %02X]", prefix, name));
		}
	}

	/** How many argument bytes follow the command at i. */
	private static int skip(int prefix, byte[] data, int at, int length) {
		int name = data[at] & 0xff;
		int n = prefix == 0x1b && (name == 't' || name == '!' || name == 'a') ? 1 : prefix == 0x1b && name == 'p' ? 3
				: prefix == 0x1d && name == 'V' ? (at + 1 < length && (data[at + 1] & 0xff) >= 65 ? 2 : 1) : 0;
		return Math.min(n, length - at - 1);
	}

	private static void flush() {
		if (LINE.size() > 0) {
			say("| " + new String(LINE.toByteArray(), codePage));
			LINE.reset();
		}
	}

	private static void say(String what) {
		System.out.println(NAME + ": " + what);
	}

	/** The USB manager: asking for the printer's permission gets it granted, told by a broadcast. */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice asked, PendingIntent intent) {
			say("permission asked, granted");
			grantPermission(asked);
			Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, asked)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
			try {
				intent.send(RuntimeEnvironment.getApplication(), 0, answer);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A connection to the printer: what goes out on a bulk endpoint reaches it. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		@Override
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}

		@Override
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
				return -1;
			}
			byte[] data = new byte[length];
			System.arraycopy(buffer, offset, data, 0, length);
			receive(data, length);
			return length;
		}

		@Implementation
		protected void close() {
			synchronized (LINE) {
				flush();
			}
			say("disconnected");
		}
	}
}
