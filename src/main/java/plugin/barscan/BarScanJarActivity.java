/*
 * Runs the barcode scan as its own activity: on first creation it asks the scanner integration to
 * start a scan, then turns the result into an event sent through LuaLoader.dispatchEvent and
 * closes itself. A cancel yields a "cancelled" event, an unparsable result a "failed" error event,
 * and a non-null barcode a "success" event whose response is a JSON string holding the barcode and
 * format name.
 */
package plugin.barscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import plugin.barscan1.integrator.IntentIntegrator;
import plugin.barscan1.integrator.IntentResult;

public class BarScanJarActivity extends Activity {

	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// start the scan preview, unless it was started before the activity was recreated
		if (savedInstanceState == null) {
			IntentIntegrator.initiateScan(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// request code used by the scanner integration
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			
			if (resultCode == RESULT_CANCELED) {
				LuaLoader.dispatchEvent("cancelled", "Scanner was dismissed by the user", false);
				finish();
				return;
			}
			
			if (result == null) {
				LuaLoader.dispatchEvent("failed", "Unknown error occured", true);
				finish();
				return;
			}
			
			final String barcode = result.getContents();
			final String typeName = result.getFormatName();
			
			// When the parsed result has no contents, no event is sent and the activity is left
			// open.
			if (barcode != null) {
				final String response = "{\"barcode\":\"" + escapeJson(barcode) + "\",\"typeName\":\"" + escapeJson(typeName) + "\"}";
				
				LuaLoader.dispatchEvent("success", response, false);
				
				finish();
			}
			
		}
		
	}

	// Escapes backslashes and quotes so the value stays a valid JSON string
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
