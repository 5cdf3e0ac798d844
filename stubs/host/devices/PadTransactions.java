package devices;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import base24Msg.Base24SpdhMsg;

/**
 * Stand-in for the PIN pad's money transactions (the pad of PinPad, which learns these commands):
 * a command (purchase 00, pre-auth 01, completion 02, force post 03, refund 04, correction 11,
 * batch close 65, initialization 90, SAF upload 76) makes the pad read the card the run chooses
 * (settings pinpad.card PAN=YYMM and pinpad.entry S or C; a manual track in the command wins) and
 * answer an SPDH request for the gateway. The gateway's SPDH reply, passed on by the app, decides
 * the outcome; "99" then gives the final reply, its fields in the order of the device type
 * (setting pinpad.type, I6 or I9): "099" and the fields when approved, "051" alone when declined.
 * With SAF on (mode SO), a transaction cut off by a reset before its reply is stored; "85" tells
 * the store's count and last entry, "76" forwards the oldest to the gateway.
 */
public class PadTransactions extends PinPad {
	private static final char GS = 0x1D, RS = 0x1E;
	/** Final-reply layouts, by device type and kind: F financial, P pre-auth, B batch close, I initialization. */
	private static final Map<String, String[]> LAYOUTS = new HashMap<>();

	static {
		String head = "PospadResponseCode TransType TransDateTime CentAmount Pan ";
		String emv6 = "AID AppLabel AppPreferredName ARQC TVRARQC TCACC TVRTCACC TSI ";
		String emv9 = "AID AppLabel AppPreferredName CardName ARQC TVRARQC TCACC TVRTCACC CvmIndicator TSI EMVCashBackAmount CardType ";
		LAYOUTS.put("I6F", (head + "ExpiryDate ISOResponseCode ResponseCode AuthCode UniqueTransactionId LanguageCode TerminalId "
				+ "SwipeIndicator AccountType CardName CvmIndicator SAFIndicator LogonRequired " + emv6 + "EMVCashBackAmount EMVEchoData").split(" "));
		LAYOUTS.put("I6P", (head + "ExpiryDateServiceCode EncryptedTrack2 ISOResponseCode ResponseCode AuthCode UniqueTransactionId "
				+ "LanguageCode TerminalId SwipeIndicator AccountType CardName CardType CvmIndicator SAFIndicator LogonRequired " + emv6
				+ "EMVEchoData").split(" "));
		String i9 = " ISOResponseCode ResponseCode AuthCode UniqueTransactionId LanguageCode TerminalId SwipeIndicator AccountType " + emv9;
		LAYOUTS.put("I9F", (head + "ExpiryDate" + i9 + "EncryptedCardInfo EMVEchoData TipAmount CvdResult AvsStatusCode").split(" "));
		LAYOUTS.put("I9P", (head + "ExpiryDateServiceCode" + i9 + "EncryptedTrack2 EMVEchoData TipAmount CvdResult AvsStatusCode").split(" "));
		String batch = "PospadResponseCode TransType TransDateTime ResponseCode LanguageCode TerminalId BatchNumber";
		for (String side : new String[] {"Host", "Ped"}) {
			for (String total : "Purchase Refund Void Payment PaymentVoid".split(" ")) {
				batch += " " + side + total + "Count " + side + total + "Amount";
			}
			batch += " " + side + "CreditApplicationCount";
		}
		LAYOUTS.put("I6B", batch.split(" "));
		LAYOUTS.put("I9B", batch.split(" "));
		LAYOUTS.put("I6I", "PospadResponseCode TransType TransDateTime TerminalId Timer ResponseCode TCRRL".split(" "));
		LAYOUTS.put("I9I", LAYOUTS.get("I6I"));
	}

	private final String entry;
	private int transmission;
	private Map<String, String> pending;
	private String pendingRequest;
	private String finalReply = "099";
	private final List<Map<String, String>> saf = new ArrayList<>();
	private final Map<String, long[]> totals = new LinkedHashMap<>();
	private int batch = 1;

	public PadTransactions(String deviceType, Card card, String entry) {
		super(deviceType, deviceType + "004187", card);
		this.entry = entry;
		for (String code : new String[] {"00", "01", "02", "03", "04", "11", "65", "90"}) {
			commands.put(code, this::transaction);
		}
		commands.put("76", f -> saf.isEmpty() ? reply("099", "76", "0") : request(saf.remove(0)));
		commands.put("85", f -> {
			Map<String, String> last = saf.isEmpty() ? new HashMap<>() : saf.get(saf.size() - 1);
			return reply("099", "85", String.valueOf(saf.size()), last.getOrDefault("TransType", "00"),
					last.getOrDefault("Pan", "0"), last.getOrDefault("TransDateTime", "0"), last.getOrDefault("CentAmount", "0"),
					last.getOrDefault("AuthCode", "0"), "SAF");
		});
		commands.put("9.", this::gatewayReply);
		commands.put("99", f -> finalReply);
		commands.put("98", f -> pendingRequest == null ? "095" : pendingRequest);
		commands.put("97", f -> {
			resets++;
			if (pending != null && modes.contains("SO")) {
				pending.put("AuthCode", "SAF" + (saf.size() + 1));
				saf.add(pending);
			}
			pending = null;
			return "098";
		});
	}

	/** The card that the run chooses: setting pinpad.card (PAN=YYMM), else the default one. */
	static Card chosen(Card fallback) {
		String chosen = System.getProperty("pinpad.card");
		if (chosen == null) {
			return fallback;
		}
		String pan = chosen.split("=")[0];
		String brand = pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : "DEBIT";
		return new Card(pan, chosen.split("=")[1], "201", "1", pan.startsWith("4") ? "A0000000031010" : fallback.aid, brand,
				brand + " CARD");
	}

	/** A money command: reads the card and answers the SPDH request for the gateway. */
	private String transaction(String[] f) {
		if (f[0].equals("02") && f.length < 5) {
			return "052";
		}
		String code = f[0];
		Map<String, String> t = new HashMap<>();
		t.put("TransType", code);
		t.put("CentAmount", f.length > 1 && f[1].matches("\\d+") ? f[1] : "0");
		String track = code.equals("02") ? (deviceType.equals("I9") ? f[2].split(String.valueOf(GS))[0] : f[3]) : f.length > 2 ? f[2] : "";
		String auth = code.equals("02") ? f[deviceType.equals("I9") ? 3 : 4] : code.equals("03") && f.length > 3 ? f[3] : "";
		int eq = track.indexOf('=');
		if (eq > 1) {
			t.put("SwipeIndicator", track.startsWith("M") ? "M" : "S");
			t.put("PAN", track.substring(1, eq));
			t.put("Expiry", track.substring(eq + 1, Math.min(track.length(), eq + 5)).replace("?", ""));
		} else {
			t.put("SwipeIndicator", entry);
			t.put("PAN", card.pan);
			t.put("Expiry", card.expiry);
		}
		t.put("Auth", auth);
		return request(t);
	}

	/** Keeps the transaction pending and answers its SPDH request, framed STX…ETX+LRC. */
	private String request(Map<String, String> t) {
		String code = t.get("TransType");
		try {
			Base24SpdhMsg spdh = new Base24SpdhMsg();
			transmission = transmission % 99 + 1;
			spdh.setSpdhField("DEVICE TYPE", "9.");
			spdh.setSpdhField("TRANSMISSION NUMBER", Base24SpdhMsg.zeroFill(String.valueOf(transmission), 2));
			spdh.setSpdhField("TERMINAL ID", serialNo);
			boolean admin = code.equals("65") || code.equals("90");
			spdh.setSpdhField("MESSAGE TYPE", admin ? "A" : "F");
			spdh.setSpdhField("MESSAGE SUBTYPE", "O");
			spdh.setSpdhField("TRANSACTION CODE", code.equals("65") ? "60" : code.equals("03") ? "02" : code);
			if (!admin) {
				spdh.setFid("B", t.get("CentAmount"));
				spdh.setFid("q", (t.get("SwipeIndicator").equals("M") ? "M" : ";") + t.get("PAN") + "=" + t.get("Expiry") + card.serviceCode + "?");
				spdh.setFid("U", card.language);
				spdh.setFid("D", "4");
				if (!t.get("Auth").isEmpty()) {
					spdh.setFid("F", t.get("Auth"));
				}
				if (t.get("SwipeIndicator").equals("C")) {
					spdh.setFid("6", RS + "E051" + card.aid + RS + "E052" + cryptogram(t, "ARQC"));
				}
			}
			pending = t;
			String message = new String(spdh.getBytes(), StandardCharsets.ISO_8859_1) + ETX;
			int lrc = 0;
			for (byte b : message.getBytes(StandardCharsets.ISO_8859_1)) {
				lrc ^= b;
			}
			pendingRequest = "000" + STX + message + (char) (lrc & 0xFF);
			return pendingRequest;
		} catch (Exception e) {
			return "052";
		}
	}

	/** The gateway's answer to the pending request: keeps the final reply and acknowledges. */
	private String gatewayReply(String[] f) {
		Map<String, String> t = pending;
		if (t == null) {
			return "095";
		}
		try {
			Base24SpdhMsg reply = new Base24SpdhMsg(String.join(String.valueOf(FS), f));
			String code = reply.getSpdhField("RESPONSE CODE");
			boolean approved = Integer.parseInt(code) < 50;
			t.put("ResponseCode", code);
			t.put("ISOResponseCode", approved ? "00" : "05");
			t.put("AuthCode", reply.getFid("F") == null ? "" : (String) reply.getFid("F"));
			t.put("UniqueTransactionId", reply.getFid("h") == null ? "" : (String) reply.getFid("h"));
			pending = null;
			String type = t.get("TransType");
			if (!approved) {
				finalReply = "051";
				return finalReply;
			}
			if (type.equals("65")) {
				finalReply = batchClose();
				return "007";
			}
			finalReply = finalReply(t, type.equals("90") ? "I" : type.equals("01") ? "P" : "F");
			count(type, Long.parseLong(t.get("CentAmount")));
			if (type.equals("01") && t.get("SwipeIndicator").equals("C")) {
				return reply("011", cryptogram(t, "RAND"), card.appLabel, card.aid, serialNo, "N", "APPROVED", "E800");
			}
			return "001";
		} catch (Exception e) {
			finalReply = "052";
			return finalReply;
		}
	}

	/** The fields of the final reply, in the order of this pad's device type. */
	private String finalReply(Map<String, String> t, String kind) {
		boolean chip = t.get("SwipeIndicator").equals("C");
		String pan = t.get("PAN");
		String expiry = t.get("Expiry");
		Map<String, String> v = new HashMap<>(t);
		v.put("PospadResponseCode", "099");
		v.put("TransDateTime", new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
		v.put("Pan", pan.length() > 10 ? pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4) : pan);
		v.put("ExpiryDate", expiry);
		v.put("ExpiryDateServiceCode", expiry + card.serviceCode);
		v.put("EncryptedTrack2", hex(pan + "=" + expiry));
		v.put("EncryptedCardInfo", v.get("EncryptedTrack2"));
		v.put("LanguageCode", card.language);
		v.put("TerminalId", serialNo);
		v.put("AccountType", "4");
		v.put("CardName", card.appLabel);
		v.put("CardType", pan.startsWith("4") ? "V" : pan.startsWith("5") ? "M" : "P");
		v.put("CvmIndicator", chip ? "P" : "S");
		v.put("SAFIndicator", "N");
		v.put("LogonRequired", "N");
		v.put("Timer", "030");
		v.put("TCRRL", "0");
		if (chip) {
			v.put("AID", card.aid);
			v.put("AppLabel", card.appLabel);
			v.put("AppPreferredName", card.preferredName);
			v.put("ARQC", cryptogram(t, "ARQC"));
			v.put("TVRARQC", "0000008000");
			v.put("TCACC", cryptogram(t, "TC"));
			v.put("TVRTCACC", "0000008000");
			v.put("TSI", "E800");
		}
		List<String> fields = new ArrayList<>();
		for (String name : LAYOUTS.get(deviceType + kind)) {
			fields.add(v.getOrDefault(name, ""));
		}
		return reply(fields.toArray(new String[0]));
	}

	/** Ends the pad's batch: its own totals, then a fresh batch. */
	private String batchClose() {
		Map<String, String> v = new HashMap<>();
		v.put("PospadResponseCode", "007");
		v.put("TransType", "65");
		v.put("TransDateTime", new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
		v.put("ResponseCode", "007");
		v.put("LanguageCode", card.language);
		v.put("TerminalId", serialNo);
		v.put("BatchNumber", Base24SpdhMsg.zeroFill(String.valueOf(batch++), 3));
		for (Map.Entry<String, long[]> e : totals.entrySet()) {
			for (String side : new String[] {"Host", "Ped"}) {
				v.put(side + e.getKey() + "Count", String.valueOf(e.getValue()[0]));
				v.put(side + e.getKey() + "Amount", String.valueOf(e.getValue()[1]));
			}
		}
		totals.clear();
		List<String> fields = new ArrayList<>();
		for (String name : LAYOUTS.get(deviceType + "B")) {
			fields.add(v.getOrDefault(name, "0"));
		}
		return reply(fields.toArray(new String[0]));
	}

	private void count(String type, long cents) {
		String kind = type.equals("04") ? "Refund" : type.equals("11") ? "Void" : type.equals("00") || type.equals("02") || type.equals("03") ? "Purchase" : null;
		if (kind != null) {
			long[] sums = totals.computeIfAbsent(kind, k -> new long[2]);
			sums[0]++;
			sums[1] += cents;
		}
	}

	/** An 8-byte cryptogram (hex) that the card computes over the card number, amount and kind. */
	private static String cryptogram(Map<String, String> t, String kind) {
		long h = (t.get("PAN") + t.get("CentAmount") + kind).hashCode() * 2654435761L;
		return String.format("%016X", h);
	}

	private static String hex(String s) {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes(StandardCharsets.ISO_8859_1)) {
			b.append(String.format("%02X", c ^ 0x5A));
		}
		return b.toString();
	}
}
