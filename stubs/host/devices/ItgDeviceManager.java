package devices;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.ansca.corona.CoronaShell;

/**
 * Stand-in for the ITG device manager app: it takes intents of the action
 * com.itg.devicemanager.REQUEST, keeps the devices it manages and their states, and answers the
 * JSON request in the REQUEST extra with a JSON answer in the RESPONSE extra:
 * {"command":"connect"|"disconnect","device":..} sets that device's state, {"command":"status"}
 * lists them all. A request that is no JSON object closes the app cancelled.
 * -Ditg.devicemanager=off leaves the app uninstalled.
 */
public final class ItgDeviceManager {
	private final Map<String, String> devices = new LinkedHashMap<>();

	public static void attach() {
		if (!"off".equals(System.getProperty("itg.devicemanager"))) {
			ItgDeviceManager app = new ItgDeviceManager();
			CoronaShell.addOtherApp("com.itg.devicemanager.REQUEST", app::answer);
		}
	}

	private Instrumentation.ActivityResult answer(Intent intent) {
		String request = intent.getStringExtra("REQUEST");
		System.out.println("itg-devicemanager: " + request);
		JSONObject reply = new JSONObject();
		try {
			JSONObject command = new JSONObject(request);
			String name = command.getString("command");
			if (name.equals("connect") || name.equals("disconnect")) {
				String device = command.getString("device");
				devices.put(device, name + "ed");
				reply.put("result", 0).put("device", device).put("state", name + "ed");
			} else if (name.equals("status")) {
				reply.put("result", 0).put("devices", new JSONObject(devices));
			} else {
				reply.put("result", 1).put("error", "unknown command " + name);
			}
		} catch (JSONException e) {
			System.out.println("itg-devicemanager: cancelled");
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
		}
		System.out.println("itg-devicemanager: answers " + reply);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE", reply.toString()));
	}
}
