package devices;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for PMCore's card reader, a Vi218 bonded over Bluetooth (SPP). To the read command
 * (byte 01, a length, tag 9f02 with the amount) it answers with the data of the card in it as TLV:
 * a byte 01, the tags, status 9000 and eight zero bytes. The run chooses the card with
 * -Dreader.card: plain (no cardholder check), signature (the card asks for a signature) or expired.
 */
public final class CardReader {
	public static final String NAME = "Vi218-0417";
	private static final String SERIAL = "21800417";
	/** Per card: PAN, cardholder, expiry (YYMMDD), label, CVM list (amounts X and Y, then one rule). */
	private static final Map<String, String[]> CARDS = new HashMap<>();
	private static final Map<String, Integer> COUNTERS = new HashMap<>();

	static {
		CARDS.put("plain", new String[] {"4111111111111111", "IVANOV/IVAN", "301231", "VISA", "00002710000000001f03"});
		CARDS.put("signature", new String[] {"5500000000000004", "PETROVA/ANNA", "291130", "MASTERCARD", "00002710000000001e03"});
		CARDS.put("expired", new String[] {"4000000000000002", "SIDOROV/PETR", "240131", "VISA", "00002710000000001f03"});
	}

	private CardReader() {
	}

	public static void attach() {
		COUNTERS.clear();
		Bluetooth.bond(NAME, "00:1A:7D:21:04:17", CardReader::serve);
	}

	private static void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		DataInputStream in = new DataInputStream(fromApp);
		int command;
		while ((command = in.read()) >= 0) {
			byte[] body = new byte[in.readUnsignedByte()];
			in.readFully(body);
			String tlv = hex(body);
			String cardName = System.getProperty("reader.card", "plain");
			String[] card = CARDS.get(cardName);
			if (command != 1 || !tlv.startsWith("9f0206") || card == null) {
				System.out.println("card reader: cannot do command " + command + " " + tlv + " with card " + cardName);
				toApp.write(bytes("016f00" + "0000000000000000"));
				continue;
			}
			String amount = tlv.substring(6, 18);
			int counter = COUNTERS.merge(cardName, 1, Integer::sum);
			System.out.printf("card reader: read %s %s****%s for %d.%s (read %d)%n", card[3], card[0].substring(0, 4),
					card[0].substring(12), Long.parseLong(amount.substring(0, 10)), amount.substring(10), counter);
			String data = tag("5a", card[0]) + tag("5f20", hex(card[1].getBytes())) + tag("5f24", card[2])
					+ tag("50", hex(card[3].getBytes())) + tag("8e", card[4]) + tag("9f02", amount)
					+ tag("9f36", String.format("%04x", counter)) + tag("9f1e", SERIAL);
			toApp.write(bytes("01" + data + "9000" + "0000000000000000"));
		}
	}

	private static String tag(String tag, String value) {
		return tag + String.format("%02x", value.length() / 2) + value;
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
