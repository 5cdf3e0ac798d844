package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import JavaAPI.xmlable.XMLable;
import base24Msg.Base24SpdhMsg;

/**
 * Stand-in for the card-payment gateway behind JavaAPI.HttpsPostRequest: an HTTPS server on
 * 127.0.0.1 that reads each XML request and answers a receipt. A card_present request carries the
 * PIN pad's SPDH message; the gateway approves or declines it from the card (number check, expiry)
 * and the amount (each card may owe at most LIMIT cents), keeps every transaction under its number
 * (completions, corrections and refunds name the original), keeps each terminal's open batch
 * (totals per card type, closed by transaction code 60) and the EMV data that emv_data_add stores
 * and emv_data_lookup returns. The reply's message is the SPDH answer behind a 75-character ML
 * header. The setting callelia.host (host:port) points the app at it.
 */
public final class Gateway {
	static final long LIMIT = 100000;
	static final String APPROVED = "000", INVALID = "050", OVER_LIMIT = "051", EXPIRED = "054", NO_ORIGINAL = "077";
	private static HttpsServer server;

	final List<String> journal = Collections.synchronizedList(new ArrayList<>());
	final Map<String, Txn> txns = new LinkedHashMap<>();
	final Map<String, long[]> owed = new HashMap<>();
	final Map<String, Map<String, long[]>> batches = new HashMap<>();
	final Map<String, Integer> batchNumbers = new HashMap<>();
	final Map<String, Map<String, String>> emvData = new HashMap<>();
	private static Gateway gateway;

	/** One transaction as the gateway booked it. */
	static final class Txn {
		String number, orderId, code, pan, expiry, cardType, authCode, responseCode;
		long cents, used;
	}

	private Gateway() {
	}

	/** Starts the server once, on a free port, and begins a fresh gateway: no transactions, open batches. */
	public static synchronized void attach() throws IOException {
		gateway = new Gateway();
		if (server == null) {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
			server.createContext("/gateway", Gateway::serve);
			server.start();
		}
		Tls.context();
		if (System.getProperty("callelia.host") == null) {
			System.setProperty("callelia.host", "127.0.0.1:" + server.getAddress().getPort());
		}
	}

	/** The gateway of the current run. */
	public static Gateway gateway() {
		return gateway;
	}

	/** One line per request: its kind and what the gateway decided. */
	public List<String> journal() {
		return new ArrayList<>(journal);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		byte[] answer;
		try (InputStream in = exchange.getRequestBody()) {
			XMLable request = new XMLable(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			XMLable txn = request.getChild(request.getChildren().length - 1);
			synchronized (gateway) {
				answer = gateway.answer(txn).toString().getBytes(StandardCharsets.ISO_8859_1);
			}
		} catch (Exception e) {
			System.out.println("gateway: bad request: " + e);
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	XMLable answer(XMLable txn) throws Exception {
		Map<String, String> fields = new LinkedHashMap<>();
		for (XMLable field : txn.getChildren()) {
			fields.put(field.getElementName(), field.getChildren().length == 0 ? "" : field.getSimpleElementData());
		}
		Map<String, String> receipt = new LinkedHashMap<>();
		switch (txn.getElementName()) {
		case "card_present":
			cardPresent(fields, new Base24SpdhMsg(fields.get("spdh")), receipt);
			break;
		case "emv_data_add":
			emvData.put(fields.get("order_id") + "/" + fields.get("txn_number"), fields);
			log("emv_data_add order " + fields.get("order_id") + " txn " + fields.get("txn_number")
					+ " aid " + fields.get("aid") + " completion data " + !fields.get("completion_data").isEmpty());
			receipt.put("Complete", "true");
			receipt.put("Message", "EMV DATA ADDED");
			break;
		case "emv_data_lookup":
			lookup(fields, receipt);
			break;
		default:
			log("unknown request " + txn.getElementName());
			receipt.put("Complete", "false");
			receipt.put("Message", "UNKNOWN REQUEST");
		}
		XMLable r = new XMLable("receipt", XMLable.CONTAINER);
		for (Map.Entry<String, String> e : receipt.entrySet()) {
			r.addChild(XMLable.makeSimpleElement(e.getKey(), e.getValue() == null ? "null" : e.getValue()));
		}
		if (receipt.containsKey("BatchNo")) {
			r.addChild(totals(receipt.get("TerminalId")));
			batches.remove(receipt.get("TerminalId"));
		}
		XMLable response = new XMLable("response", XMLable.CONTAINER);
		response.addChild(r);
		return response;
	}

	private void lookup(Map<String, String> fields, Map<String, String> receipt) {
		Map<String, String> emv = emvData.get(fields.get("order_id") + "/" + fields.get("txn_number"));
		Txn t = txns.get(fields.get("txn_number"));
		boolean found = emv != null && t != null;
		log("emv_data_lookup order " + fields.get("order_id") + " txn " + fields.get("txn_number") + (found ? " found" : " not found"));
		receipt.put("Complete", String.valueOf(found));
		receipt.put("CompletionData", found ? emv.get("completion_data") : "");
		receipt.put("Pan", found ? t.pan : "");
		receipt.put("ExpDate", found ? t.expiry : "");
		receipt.put("AuthCode", found ? t.authCode : "");
	}

	private void cardPresent(Map<String, String> fields, Base24SpdhMsg request, Map<String, String> receipt) throws Exception {
		String terminal = request.getSpdhField("TERMINAL ID");
		String code = request.getSpdhField("TRANSACTION CODE");
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		receipt.put("ReceiptId", fields.get("order_id"));
		receipt.put("TransType", code);
		receipt.put("TransDate", date.substring(0, 10));
		receipt.put("TransTime", date.substring(11));
		receipt.put("TimedOut", "false");
		if (code.equals("60")) {
			int batch = batchNumbers.merge(terminal, 1, Integer::sum);
			StringBuilder sums = new StringBuilder();
			batches.getOrDefault(terminal, Map.of()).forEach((kind, sum) -> sums.append(", ").append(kind).append(" ").append(sum[0])
					.append(" for ").append(sum[1]));
			log("batch close " + terminal + " batch " + batch + sums);
			receipt.put("Complete", "true");
			receipt.put("Message", "BATCH " + batch + " CLOSED");
			receipt.put("TerminalId", terminal);
			receipt.put("BatchNo", String.valueOf(batch));
			return;
		}
		Txn t = book(fields, request, terminal, code);
		Base24SpdhMsg reply = new Base24SpdhMsg(code.equals("90") ? Base24SpdhMsg.MT_ADMINISTRATION_RESPONSE : Base24SpdhMsg.MT_FINANCIAL_RESPONSE);
		for (String f : new String[] {"DEVICE TYPE", "TRANSMISSION NUMBER", "TERMINAL ID", "MESSAGE TYPE", "TRANSACTION CODE"}) {
			reply.setSpdhField(f, request.getSpdhField(f));
		}
		reply.setSpdhField("MESSAGE SUBTYPE", "O");
		reply.setSpdhField("RESPONSE CODE", t.responseCode);
		boolean approved = t.responseCode.equals(APPROVED);
		reply.setFid("g", (approved ? "APPROVED " : "DECLINED ") + t.authCode);
		reply.setFid("F", t.authCode);
		reply.setFid("h", Base24SpdhMsg.zeroFill(t.number, 10));
		if (request.getFid("B") != null) {
			reply.setFid("B", (String) request.getFid("B"));
		}
		if (t.cardType != null) {
			reply.setMlField("CARD TYPE", (t.cardType + " ").substring(0, 2));
		}
		reply.setTermination(String.valueOf((char) 3));
		receipt.put("ReferenceNum", terminal + Base24SpdhMsg.zeroFill(t.number, 10));
		receipt.put("ResponseCode", t.responseCode);
		receipt.put("ISO", approved ? "00" : "05");
		receipt.put("AuthCode", t.authCode);
		receipt.put("Complete", "true");
		receipt.put("Message", new String(reply.getBytes(), StandardCharsets.ISO_8859_1));
		receipt.put("TransAmount", String.format("%d.%02d", t.cents / 100, t.cents % 100));
		if (t.cardType != null) {
			receipt.put("CardType", t.cardType);
		}
		receipt.put("TransID", t.number);
	}

	/**
	 * Decides the transaction and books it. A completion (02), correction (11) or refund (04) that
	 * names an earlier transaction is checked against it; any other is checked against the card and
	 * what the card owes. Approved ones change what the card owes and the terminal's batch.
	 */
	private Txn book(Map<String, String> fields, Base24SpdhMsg request, String terminal, String code) {
		Txn t = new Txn();
		t.number = String.valueOf(660001 + txns.size());
		t.orderId = fields.get("order_id");
		t.code = code;
		String amount = (String) request.getFid("B");
		t.cents = amount == null || amount.isEmpty() ? 0 : Long.parseLong(amount);
		String track = request.getFid("q") == null ? "" : (String) request.getFid("q");
		int eq = track.indexOf('=');
		t.pan = eq < 1 ? "" : track.substring(1, eq);
		t.expiry = eq < 1 || track.length() < eq + 5 ? "" : track.substring(eq + 1, eq + 5);
		String txnNumber = fields.getOrDefault("txn_number", "");
		Txn original = txns.get(txnNumber);
		boolean followUp = original != null && (code.equals("02") || code.equals("11") || code.equals("04"));
		if (followUp) {
			t.pan = original.pan;
			t.expiry = original.expiry;
		}
		t.cardType = t.pan.isEmpty() ? null : cardType(t.pan);
		boolean sale = original != null && (original.code.equals("00") || original.code.equals("02"));
		if (code.equals("90")) {
			t.responseCode = APPROVED;
		} else if (followUp) {
			boolean ok = code.equals("02") ? original.code.equals("01") && original.used == 0 && t.cents <= original.cents
					: code.equals("11") ? sale && original.used == 0 && t.cents == original.cents
					: sale && t.cents <= original.cents - original.used;
			t.responseCode = ok ? APPROVED : NO_ORIGINAL;
		} else if (code.equals("11") || (code.equals("04") && !txnNumber.isEmpty())) {
			t.responseCode = NO_ORIGINAL;
		} else if (!luhn(t.pan)) {
			t.responseCode = INVALID;
		} else if (t.expiry.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
			t.responseCode = EXPIRED;
		} else if (!code.equals("04") && owed(t.pan)[0] + t.cents > LIMIT) {
			t.responseCode = OVER_LIMIT;
		} else {
			t.responseCode = APPROVED;
		}
		boolean approved = t.responseCode.equals(APPROVED);
		String auth = request.getFid("F") == null ? "" : (String) request.getFid("F");
		t.authCode = !approved ? "000000" : !auth.isEmpty() ? auth : String.valueOf(100000 + Math.abs((t.pan + t.number).hashCode()) % 900000);
		txns.put(t.number, t);
		if (approved && !code.equals("90")) {
			boolean credit = code.equals("04") || code.equals("11");
			owed(t.pan)[0] += (credit ? -t.cents : t.cents) - (followUp && code.equals("02") ? original.cents : 0);
			if (followUp) {
				original.used += t.cents;
			}
			if (!code.equals("01")) {
				String kind = code.equals("04") ? "Refund" : code.equals("11") ? "Correction" : "Purchase";
				long[] sums = batches.computeIfAbsent(terminal, k -> new LinkedHashMap<>())
						.computeIfAbsent(t.cardType + " " + kind, k -> new long[2]);
				sums[0]++;
				sums[1] += t.cents;
			}
		}
		log("card_present " + terminal + " code " + code + " order " + t.orderId + " txn " + t.number + " card " + mask(t.pan)
				+ " amount " + t.cents + (fields.containsKey("order_amount") ? " order amount " + fields.get("order_amount") : "")
				+ " -> " + t.responseCode + (approved ? " approved auth " + t.authCode : " declined"));
		return t;
	}

	private long[] owed(String pan) {
		return owed.computeIfAbsent(pan, k -> new long[1]);
	}

	/** The terminal's open batch as BankTotals: an ECR with a Card per card type. */
	private XMLable totals(String terminal) {
		Map<String, XMLable> cards = new LinkedHashMap<>();
		XMLable ecr = new XMLable("ECR", XMLable.CONTAINER);
		ecr.addChild(XMLable.makeSimpleElement("term_id", terminal));
		for (Map.Entry<String, long[]> e : batches.getOrDefault(terminal, Map.of()).entrySet()) {
			String[] typeKind = e.getKey().split(" ");
			XMLable card = cards.computeIfAbsent(typeKind[0], type -> {
				XMLable c = new XMLable("Card", XMLable.CONTAINER);
				c.addChild(XMLable.makeSimpleElement("CardType", type));
				ecr.addChild(c);
				return c;
			});
			XMLable kind = new XMLable(typeKind[1], XMLable.CONTAINER);
			kind.addChild(XMLable.makeSimpleElement("Count", String.valueOf(e.getValue()[0])));
			kind.addChild(XMLable.makeSimpleElement("Amount", String.format("%d.%02d", e.getValue()[1] / 100, e.getValue()[1] % 100)));
			card.addChild(kind);
		}
		XMLable totals = new XMLable("BankTotals", XMLable.CONTAINER);
		totals.addChild(ecr);
		return totals;
	}

	private void log(String line) {
		journal.add(line);
		System.out.println("gateway: " + line);
	}

	static String cardType(String pan) {
		return pan.startsWith("4") ? "V" : pan.startsWith("5") ? "M" : pan.startsWith("3") ? "AX" : "P";
	}

	static String mask(String pan) {
		return pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}

	/** The card number's check digit (Luhn). */
	static boolean luhn(String pan) {
		if (!pan.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		return sum % 10 == 0;
	}
}
