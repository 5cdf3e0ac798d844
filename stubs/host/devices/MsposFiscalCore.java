package devices;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ansca.corona.CoronaShell;
import com.zenvilin.drivers.fiscalcore.IAuth;

/**
 * Stand-in for the MSPOS fiscal core service: its IAuth binder keeps a fiscal journal of the
 * receipts of the shift and answers each JSON request from it. Requests:
 * {"command":"sale","items":[{"name":..,"price":..,"qty":..}]} journals a receipt and answers its
 * number, total and the shift total; {"command":"report"} answers the receipt count, the last
 * receipt number and the shift total. -Dmspos.fiscalcore=off leaves the service uninstalled.
 */
public final class MsposFiscalCore extends IAuth.Stub {
	/** The receipts of the shift, in order: receipt number n is journal.get(n - 1). */
	private final List<BigDecimal> journal = new ArrayList<>();

	public static void attach() {
		if (!"off".equals(System.getProperty("mspos.fiscalcore"))) {
			MsposFiscalCore core = new MsposFiscalCore();
			CoronaShell.addOtherService("com.zenvilin.drivers.fiscalcore.IAuth", intent -> core);
		}
	}

	@Override
	public synchronized String Exchange(String request) {
		System.out.println("mspos-fiscalcore: " + request);
		JSONObject reply = new JSONObject();
		try {
			JSONObject command = new JSONObject(request);
			String name = command.getString("command");
			if (name.equals("sale")) {
				JSONArray items = command.getJSONArray("items");
				BigDecimal total = BigDecimal.ZERO;
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					total = total.add(new BigDecimal(item.getString("price")).multiply(new BigDecimal(item.getString("qty"))));
				}
				total = total.setScale(2, RoundingMode.HALF_UP);
				journal.add(total);
				reply.put("receipt", journal.size()).put("total", total.toPlainString());
				System.out.println("mspos-fiscalcore: receipt " + journal.size() + " of " + items.length() + " items, total " + total);
			} else if (name.equals("report")) {
				reply.put("receipts", journal.size()).put("lastReceipt", journal.size());
			} else {
				return reply.put("result", 1).put("error", "unknown command " + name).toString();
			}
			BigDecimal shiftTotal = BigDecimal.ZERO;
			for (BigDecimal total : journal) {
				shiftTotal = shiftTotal.add(total);
			}
			return reply.put("result", 0).put("shiftTotal", shiftTotal.toPlainString()).toString();
		} catch (JSONException e) {
			return "{\"result\":1,\"error\":" + JSONObject.quote(e.getMessage()) + "}";
		}
	}
}
