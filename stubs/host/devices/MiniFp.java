/*
 * Every static field is reset when attach bonds the printer, so totals, receipts and the journal
 * last only until the next attach. serve reads frames until the stream ends and passes each one
 * whose CRC matches to execute, which runs under the class lock. journal records and prints a line
 * and returns null, and execute hands that null back as acceptance.
 */
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a MINI-FP fiscal printer on Bluetooth (bonded, its name starting "MINI-FP"). It reads
 * the printer's request frames (REQ, length, status, two command letters, data, CRC-16/Kermit low
 * byte first), refuses a frame whose CRC is wrong with NAC, and answers the others with an ACK
 * frame (same layout). It keeps its PLU table, the open receipt, the day's totals and a journal,
 * and prints each journal line.
 */
public final class MiniFp {
	public static final String NAME = "MINI-FP 5411";
	public static final String ADDRESS = "00:11:22:33:44:58";
	private static final int REQ = 0x1b;
	private static final int ACK = 0x06;
	private static final int NAC = 0x15;
	private static final Charset CP1251 = Charset.forName("windows-1251");

	/** What the printer keeps between connections. */
	private static final List<String> JOURNAL = new ArrayList<>();
	private static final Map<Integer, String> PLU = new HashMap<>();
	private static int cashier;
	private static Boolean refund;
	private static long receiptSum;
	private static long daySales;
	private static int receipts;
	private static int dayReceipts;
	private static int zNumber;

	private MiniFp() {
	}

	public static synchronized void attach() {
		JOURNAL.clear();
		PLU.clear();
		cashier = 0;
		refund = null;
		receiptSum = daySales = 0;
		receipts = dayReceipts = zNumber = 0;
		Bluetooth.bond(NAME, ADDRESS, MiniFp::serve);
	}

	/** The journal so far. */
	public static synchronized List<String> journal() {
		return new ArrayList<>(JOURNAL);
	}

	/** CRC-16/Kermit (reflected 0x8408, start 0), bit by bit. */
	static int crc(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return crc;
	}

	private static void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		int first;
		while ((first = fromApp.read()) >= 0) {
			if (first != REQ) {
				continue;
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(first);
			int length = fromApp.read();
			frame.write(length);
			for (int i = 0; i < length + 3; i++) {
				frame.write(fromApp.read());
			}
			byte[] bytes = frame.toByteArray();
			int crc = crc(bytes, bytes.length - 2);
			if ((bytes[bytes.length - 2] & 0xff) != (crc & 0xff) || (bytes[bytes.length - 1] & 0xff) != crc >>> 8) {
				say("frame refused, CRC wrong");
				toApp.write(NAC);
				continue;
			}
			String command = new String(bytes, 3, 2, CP1251);
			ByteBuffer data = ByteBuffer.wrap(bytes, 5, length - 2).slice().order(ByteOrder.LITTLE_ENDIAN);
			String refused = execute(command, data);
			if (refused != null) {
				say(command + " refused: " + refused);
				toApp.write(NAC);
			} else {
				toApp.write(answer(command));
			}
		}
	}

	private static byte[] answer(String command) {
		byte[] frame = new byte[7];
		frame[0] = ACK;
		frame[1] = 2;
		frame[3] = (byte) command.charAt(0);
		frame[4] = (byte) command.charAt(1);
		int crc = crc(frame, 5);
		frame[5] = (byte) crc;
		frame[6] = (byte) (crc >>> 8);
		return frame;
	}

	/** Does one command; returns why it is refused, or null. */
	private static synchronized String execute(String command, ByteBuffer data) {
		switch (command) {
			case "OB":
				cashier = data.get(0);
				return journal("cashier " + cashier + " registered");
			case "O8":
				if (refund != null) {
					return "a receipt is open";
				}
				refund = data.get(0) == 1;
				receiptSum = 0;
				return journal("receipt " + (receipts + 1) + (refund ? " (refund)" : "") + " opened, cashier " + cashier);
			case "30": {
				int plu = data.getInt(0);
				byte[] name = new byte[48];
				data.position(18);
				data.get(name);
				int end = 0;
				while (end < name.length && name[end] != 0) {
					end++;
				}
				PLU.put(plu, new String(name, 0, end, CP1251));
				return journal("PLU " + plu + " = " + PLU.get(plu));
			}
			case "O1": {
				if (refund == null) {
					return "no open receipt";
				}
				int flags = data.get(0);
				int quantity = data.getInt(1);
				boolean byBarcode = (flags & 2) != 0;
				long plu = byBarcode ? data.getLong(5) : data.getInt(5);
				if (!PLU.containsKey((int) plu)) {
					return "PLU " + plu + " not in the table";
				}
				int price = (flags & 4) != 0 ? data.getInt(byBarcode ? 13 : 9) : 0;
				long amount = Math.round(quantity * (double) price / 1000);
				receiptSum += amount;
				return journal(String.format("  %s  %.3f x %s = %s", PLU.get((int) plu), quantity / 1000.0, money(price),
						money(amount)));
			}
			case "O2": {
				if (refund == null) {
					return "no open receipt";
				}
				int type = data.get(0) & 7;
				long paid = data.getInt(1) == 0 ? receiptSum : data.getInt(1);
				if (paid < receiptSum) {
					return "paid " + money(paid) + " is less than " + money(receiptSum);
				}
				receipts++;
				dayReceipts++;
				daySales += refund ? -receiptSum : receiptSum;
				journal("  TOTAL " + money(receiptSum) + ", paid " + money(paid) + (type == 0 ? " cash" : " type " + type)
						+ ", change " + money(paid - receiptSum));
				refund = null;
				return journal("receipt " + receipts + " closed");
			}
			case "O4":
				if (refund == null) {
					return "no open receipt to cancel";
				}
				refund = null;
				return journal("receipt " + (receipts + 1) + " cancelled, " + money(receiptSum) + " voided");
			case "OC": {
				boolean z = data.get(0) == 1;
				journal((z ? "Z report " + (zNumber + 1) : "X report") + ": receipts " + dayReceipts + ", sales "
						+ money(daySales));
				if (z) {
					zNumber++;
					dayReceipts = 0;
					daySales = 0;
				}
				return null;
			}
			case "PT":
				return journal("[cut]");
			case "DO":
				return journal("[cash box opened]");
			default:
				return journal("command " + command);
		}
	}

	private static String journal(String line) {
		JOURNAL.add(line);
		say(line);
		return null;
	}

	private static String money(long hundredths) {
		return String.format("%d.%02d", hundredths / 100, Math.abs(hundredths % 100));
	}

	private static void say(String what) {
		System.out.println("MINI-FP: " + what);
	}
}
