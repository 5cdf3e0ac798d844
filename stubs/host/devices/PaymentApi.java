/*
 * The HTTPS server starts on a free loopback port the first time attach runs and is reused after
 * that, while each attach clears the tokens, signatures, payments and id counter. exchange serves
 * every path under the class lock. sign needs no token, and login is the only other path let
 * through without a known merchant. A reply code of 0 or 3 is sent as HTTP 200, 2 as 401, and any
 * other code as 400.
 */
package devices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the payment API server that PMCore posts to (HTTPS on loopback; the setting
 * pmcore.api points the client at it). It keeps its merchants, the tokens it issued, the
 * signatures, payments and reversals; it checks the Bearer token, decides from the card data
 * whether a card wants a signature and whether a payment is approved, and builds each slip from
 * the stored payment. Codes: 0 done, 3 declined (with response_code), 1 not logged in, 2 wrong
 * login or password, 4 no such transaction.
 */
public final class PaymentApi {
	private static final Map<String, String> MERCHANTS = Map.of("380501234567", "secret");
	private static final Map<String, String> TOKENS = new HashMap<>();
	private static final Map<String, byte[]> SIGNATURES = new HashMap<>();
	private static final Map<String, JsonObject> PAYMENTS = new LinkedHashMap<>();
	private static HttpsServer server;
	private static int lastId;

	private PaymentApi() {
	}

	public static synchronized void attach() throws IOException {
		if (server == null) {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
			server.createContext("/", PaymentApi::exchange);
			server.start();
		}
		Tls.context();
		System.setProperty("pmcore.api", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
		TOKENS.clear();
		SIGNATURES.clear();
		PAYMENTS.clear();
		lastId = 0;
	}

	private static void exchange(HttpExchange http) throws IOException {
		byte[] body = http.getRequestBody().readAllBytes();
		String path = http.getRequestURI().getPath().substring(1);
		JsonObject reply;
		int status = 200;
		synchronized (PaymentApi.class) {
			String auth = http.getRequestHeaders().getFirst("Authorization");
			String merchant = auth == null ? null : TOKENS.get(auth.replace("Bearer ", ""));
			if (path.equals("sign")) {
				String id = "S" + (SIGNATURES.size() + 1);
				SIGNATURES.put(id, body);
				reply = answer(0, null);
				reply.addProperty("id", id);
				System.out.println("payment api: sign " + body.length + " bytes of image -> " + id);
			} else if (!path.equals("login") && merchant == null) {
				status = 401;
				reply = answer(1, "Не авторизован");
				System.out.println("payment api: " + path + " without a valid token -> refused");
			} else {
				JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				reply = handle(path, request, merchant);
				status = reply.get("code").getAsInt() == 0 || reply.get("code").getAsInt() == 3 ? 200
						: reply.get("code").getAsInt() == 2 ? 401 : 400;
			}
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		http.getResponseHeaders().set("Content-Type", "application/json");
		http.sendResponseHeaders(status, out.length);
		try (OutputStream os = http.getResponseBody()) {
			os.write(out);
		}
	}

	private static JsonObject handle(String path, JsonObject request, String merchant) {
		switch (path) {
			case "login": {
				String login = text(request, "login");
				if (login == null || !MERCHANTS.containsKey(login) || !MERCHANTS.get(login).equals(text(request, "password"))) {
					System.out.println("payment api: login " + login + " -> wrong login or password");
					return answer(2, "Неверный логин или пароль");
				}
				String token = UUID.randomUUID().toString();
				TOKENS.put(token, login);
				System.out.println("payment api: login " + login + " from " + text(request, "client_app_version") + " -> token issued");
				JsonObject reply = answer(0, null);
				reply.addProperty("access_token", token);
				return reply;
			}
			case "get_user": {
				JsonObject reply = answer(0, null);
				reply.addProperty("access_token", TOKENS.entrySet().stream()
						.filter(e -> e.getValue().equals(merchant)).findFirst().get().getKey());
				System.out.println("payment api: get_user -> " + merchant);
				return reply;
			}
			case "checkcvm": {
				Map<String, String> card = tlv(text(request, "device_ice_data1"));
				boolean signature = wantsSignature(card);
				System.out.println("payment api: checkcvm " + masked(card) + " on reader " + text(request, "device_serial")
						+ " -> " + (signature ? "signature" : "no signature"));
				JsonObject reply = answer(0, null);
				reply.addProperty("signature_required", signature);
				return reply;
			}
			case "purchase":
				return purchase(request, merchant);
			case "getSlipCheque": {
				JsonObject payment = PAYMENTS.get(text(request, "trans_id"));
				if (payment == null) {
					System.out.println("payment api: getSlipCheque " + text(request, "trans_id") + " -> no such transaction");
					return answer(4, "Транзакция не найдена");
				}
				JsonObject cheque = payment.deepCopy();
				cheque.remove("merchant");
				cheque.remove("reversed");
				cheque.remove("time");
				System.out.println("payment api: getSlipCheque " + text(request, "trans_id") + " -> " + cheque);
				JsonObject reply = answer(0, null);
				reply.add("cheque", cheque);
				return reply;
			}
			case "reversal": {
				String id = text(request, "trans_id");
				JsonObject payment = PAYMENTS.get(id);
				if (payment == null || !payment.get("merchant").getAsString().equals(merchant)) {
					System.out.println("payment api: reversal " + id + " -> no such transaction");
					return answer(4, "Транзакция не найдена");
				}
				JsonObject reply;
				if (payment.get("reversed").getAsBoolean()) {
					reply = answer(3, "Отказ");
					reply.addProperty("response_code", 94);
					System.out.println("payment api: reversal " + id + " -> already reversed");
				} else {
					payment.addProperty("reversed", true);
					reply = answer(0, null);
					reply.addProperty("response_code", 0);
					System.out.printf("payment api: reversal %s of %.2f %s -> reversed%n", id,
							payment.get("amount").getAsDouble(), payment.get("card").getAsString());
				}
				reply.addProperty("trans_id", id);
				return reply;
			}
			case "payments": {
				Gson gson = new Gson();
				Date from = gson.fromJson(request.get("date_from"), Date.class);
				Date to = gson.fromJson(request.get("date_to"), Date.class);
				JsonArray list = new JsonArray();
				for (JsonObject payment : PAYMENTS.values()) {
					long time = payment.get("time").getAsLong();
					if (payment.get("merchant").getAsString().equals(merchant) && time >= from.getTime() && time <= to.getTime()) {
						list.add(payment);
					}
				}
				System.out.println("payment api: payments -> " + list.size());
				JsonObject reply = answer(0, null);
				reply.add("transactions", list);
				return reply;
			}
			default:
				System.out.println("payment api: " + path + " -> unknown request");
				return answer(-1, "Неизвестный запрос " + path);
		}
	}

	private static JsonObject purchase(JsonObject request, String merchant) {
		Map<String, String> card = tlv(text(request, "device_ice_data1"));
		double amount = request.get("payment_amount").getAsDouble();
		String sign = text(request, "customer_sign");
		String now = new SimpleDateFormat("yyMMdd").format(new Date());
		JsonObject reply = answer(0, null);
		String id = String.format("%06d", ++lastId);
		if (card.get("5f24").compareTo(now) < 0) {
			decline(reply, 54, "Истёк срок действия карты");
		} else if (wantsSignature(card) && (sign == null || !SIGNATURES.containsKey(sign))) {
			decline(reply, 70, "Нужна подпись держателя карты");
		} else {
			JsonObject payment = new JsonObject();
			payment.addProperty("trans_id", id);
			payment.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			payment.addProperty("time", System.currentTimeMillis());
			payment.addProperty("amount", amount);
			payment.addProperty("description", text(request, "payment_description"));
			payment.addProperty("card", masked(card));
			payment.addProperty("approval_code", String.format("%06d", Math.abs((card.get("5a") + id + amount).hashCode()) % 1000000));
			payment.addProperty("signed", sign != null);
			payment.addProperty("merchant", merchant);
			payment.addProperty("reversed", false);
			PAYMENTS.put(id, payment);
			reply.addProperty("response_code", 0);
			reply.addProperty("response_description", "Одобрено");
		}
		reply.addProperty("trans_id", id);
		System.out.printf("payment api: purchase %s %.2f %s%s -> %s%n", id, amount, masked(card),
				sign == null ? "" : " signed " + sign, reply.get("response_description").getAsString());
		return reply;
	}

	private static void decline(JsonObject reply, int responseCode, String description) {
		reply.addProperty("code", 3);
		reply.addProperty("message", "Отказ");
		reply.addProperty("response_code", responseCode);
		reply.addProperty("response_description", description);
	}

	/** The first rule of the card's CVM list (tag 8e, after amounts X and Y) asks for a signature. */
	private static boolean wantsSignature(Map<String, String> card) {
		String cvm = card.getOrDefault("8e", "");
		return cvm.length() >= 20 && (Integer.parseInt(cvm.substring(16, 18), 16) & 0x3f) == 0x1e;
	}

	private static String masked(Map<String, String> card) {
		String pan = card.getOrDefault("5a", "");
		return pan.length() < 10 ? "card ?" : pan.substring(0, 4) + "****" + pan.substring(pan.length() - 4);
	}

	/** Flat BER-TLV: one- or two-byte tags, one-byte lengths. */
	private static Map<String, String> tlv(String hex) {
		Map<String, String> tags = new HashMap<>();
		int i = 0;
		while (hex != null && i + 4 <= hex.length()) {
			int tagLength = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1f) == 0x1f ? 4 : 2;
			int length = Integer.parseInt(hex.substring(i + tagLength, i + tagLength + 2), 16);
			int start = i + tagLength + 2;
			tags.put(hex.substring(i, i + tagLength), hex.substring(start, Math.min(hex.length(), start + length * 2)));
			i = start + length * 2;
		}
		return tags;
	}

	private static JsonObject answer(int code, String message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("code", code);
		if (message != null) {
			reply.addProperty("message", message);
		}
		return reply;
	}

	private static String text(JsonObject request, String name) {
		return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
	}
}
