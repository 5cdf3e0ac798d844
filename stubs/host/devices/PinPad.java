package devices;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import android.bluetooth.BluetoothClass;

/**
 * Stand-in for the Bluetooth PIN pad behind the PCL bridge. It reads the app's frames (a command's
 * fields joined by FS and ended by EOT; an SPDH message framed STX…ETX+LRC, then EOT, which it ACKs,
 * or NAKs when the LRC is wrong), answers each from its own state (serial number, modes, the card
 * in its reader) with the reply's fields joined by FS and ended by EOT, and resends its last reply
 * on a NAK. Each command is answered by the handler registered for its code in the constructor.
 */
public class PinPad implements Bluetooth.Peer {
	public static final String ADDRESS = "00:0B:CE:95:99:01";
	static final char STX = 2, ETX = 3, EOT = 4, ACK = 6, NAK = 0x15, FS = 0x1C;
	/** Bluetooth class of device of a PIN pad: peripheral, card reader. */
	private static final int PIN_PAD_CLASS = 0x0518;

	private static PinPad pad;

	protected final Map<String, Function<String[], String>> commands = new HashMap<>();
	protected final String deviceType;
	protected final String serialNo;
	protected final Card card;
	protected final Set<String> modes = new LinkedHashSet<>();
	protected final List<String> journal = Collections.synchronizedList(new ArrayList<>());
	protected String language = "0";
	protected int resets;
	private String lastReply;

	/** A card in the reader: what a swipe reads and what its chip tells. */
	public static class Card {
		final String pan, expiry, serviceCode, language, aid, appLabel, preferredName;

		public Card(String pan, String expiry, String serviceCode, String language, String aid,
				String appLabel, String preferredName) {
			this.pan = pan;
			this.expiry = expiry;
			this.serviceCode = serviceCode;
			this.language = language;
			this.aid = aid;
			this.appLabel = appLabel;
			this.preferredName = preferredName;
		}

		/** Track 2 without its sentinels: PAN=YYMM, service code, discretionary data, language digit last. */
		String track2() {
			return pan + "=" + expiry + serviceCode + "00000" + language;
		}
	}

	public PinPad(String deviceType, String serialNo, Card card) {
		this.deviceType = deviceType;
		this.serialNo = serialNo;
		this.card = card;
		commands.put("44", f -> reply("099", deviceType, serialNo));
		commands.put("87", this::mode);
		commands.put("43", f -> {
			language = f.length > 1 ? f[1] : "0";
			return "099";
		});
		commands.put("97", f -> {
			resets++;
			return "098";
		});
		commands.put("41", this::track);
		commands.put("20", f -> reply("099", card.aid, card.appLabel, card.preferredName));
	}

	/** Bonds a fresh pad, of the PIN-pad class, with a Mastercard in its reader. */
	public static void attach() {
		pad = new PadTransactions(System.getProperty("pinpad.type", "I9"), PadTransactions.chosen(new Card("5454545454545454",
				"2712", "201", "1", "A0000000041010", "MASTERCARD", "MC CREDIT")), System.getProperty("pinpad.entry", "S"));
		shadowOf(Bluetooth.bond("PIN pad 9901", ADDRESS, pad)).setBluetoothClass(new BluetoothClass(PIN_PAD_CLASS));
	}

	/** The pad of the current run. */
	public static PinPad pad() {
		return pad;
	}

	/** What reached the pad, one message a line, fields joined by '|'. */
	public List<String> journal() {
		return new ArrayList<>(journal);
	}

	public Set<String> modes() {
		return modes;
	}

	public int resets() {
		return resets;
	}

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean lrcNext = false;
		int b;
		while ((b = fromApp.read()) >= 0) {
			if (frame.size() == 0 && (b == ACK || b == NAK)) {
				if (b == NAK && lastReply != null) {
					send(toApp, lastReply);
				}
			} else if (lrcNext || b != EOT) {
				frame.write(b);
				lrcNext = !lrcNext && b == ETX;
			} else {
				String message = frame.toString(StandardCharsets.ISO_8859_1);
				frame.reset();
				if (message.startsWith(String.valueOf(STX))) {
					if (!lrcHolds(message)) {
						System.out.println("pinpad: bad LRC, NAK " + shown(message));
						toApp.write(NAK);
						continue;
					}
					toApp.write(ACK);
					message = message.substring(1, message.length() - 2);
				}
				send(toApp, answer(message));
			}
		}
	}

	/** The handler of the message's code (its first field; "9." for an SPDH message) answers it. */
	protected synchronized String answer(String message) {
		String[] fields = message.split(String.valueOf(FS), -1);
		String code = message.startsWith("9.") ? "9." : fields[0];
		journal.add(shown(message));
		System.out.println("pinpad: got " + shown(message));
		Function<String[], String> handler = commands.get(code);
		return handler == null ? "095" : handler.apply(fields);
	}

	private void send(OutputStream toApp, String reply) throws IOException {
		lastReply = reply;
		System.out.println("pinpad: says " + shown(reply));
		toApp.write((reply + EOT).getBytes(StandardCharsets.ISO_8859_1));
		toApp.flush();
	}

	private String mode(String[] f) {
		String mode = f.length > 1 ? f[1] : "";
		switch (mode) {
		case "ML": case "PE": case "SO": case "TB":
			modes.add(mode);
			break;
		case "SF":
			modes.remove("SO");
			break;
		case "TF":
			modes.remove("TB");
			break;
		default:
			return "095";
		}
		return "099";
	}

	/** A read of track 2 of the card in the reader: status, track number, entry mode S(wiped), track. */
	private String track(String[] f) {
		if (f.length < 2 || !f[1].equals("2")) {
			return "095";
		}
		return reply("099", "2", "S", card.track2());
	}

	/** STX, the message, ETX, then the XOR of every byte after STX up to ETX. */
	static boolean lrcHolds(String framed) {
		byte[] bytes = framed.getBytes(StandardCharsets.ISO_8859_1);
		int lrc = 0;
		for (int i = 1; i < bytes.length - 1; i++) {
			lrc ^= bytes[i];
		}
		return bytes.length > 2 && bytes[bytes.length - 2] == ETX && (byte) lrc == bytes[bytes.length - 1];
	}

	protected static String reply(String... fields) {
		return String.join(String.valueOf(FS), fields);
	}

	static String shown(String message) {
		return message.replace(FS, '|').replace(String.valueOf(STX), "<STX>").replace(String.valueOf(ETX), "<ETX>");
	}
}
