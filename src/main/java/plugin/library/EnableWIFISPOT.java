/*
 * Lua function "enableWIFISPOT" switches off client Wi-Fi and tries to start a Wi-Fi access point
 * with a fixed SSID and pre-shared key. The hotspot methods are reached by reflection on
 * WifiManager, and the configuration read back is logged. A failure there is only logged and Lua
 * still gets "done"; Lua gets "error" only when an exception escapes the outer block.
 */
package plugin.library;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.lang.reflect.Method;

public class EnableWIFISPOT implements NamedJavaFunction
{
    private static final String TAG = "tillplugin";
	@Override
	public String getName()
	{
		return "enableWIFISPOT";
	}


	@Override
	public int invoke(LuaState L)
	{
		try
		{
           Log.d(TAG,"enable wifispot");
            WifiManager wifiManager  = (WifiManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.WIFI_SERVICE);
			
			if(wifiManager.isWifiEnabled())
            {
              wifiManager.setWifiEnabled(false);
            }
			
			WifiConfiguration wifiConfiguration = new WifiConfiguration();
			
			
			
			wifiConfiguration.SSID = "AndroidAP";
			wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wifiConfiguration.preSharedKey = "PLACEHOLDER_PSK";
			wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
			wifiConfiguration.allowedKeyManagement.set(4);	// WPA2_PSK
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			
			
			
			try 
			{
			
				boolean apStarted;
				// The method is looked up by name at run time; if it is missing, getMethod throws
				// and the inner catch only logs it.
				Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				apStarted =  (Boolean) method.invoke(wifiManager, wifiConfiguration, true);
	
				// Waits for the access point only when its start was accepted, 10000 ms at most.
				method = wifiManager.getClass().getMethod("isWifiApEnabled");
				// The wait spins without pausing, calling isWifiApEnabled again and again until it
				// returns true or the deadline passes.
				long waitEnd = System.currentTimeMillis() + 10000;
				while (apStarted && !(Boolean) method.invoke(wifiManager) && System.currentTimeMillis() < waitEnd){};
				
				Integer apState;
				
				method = wifiManager.getClass().getMethod("getWifiApState");
				apState =  (Integer) method.invoke(wifiManager);
	
				method =  wifiManager.getClass().getMethod("getWifiApConfiguration");
				// The configuration read back is the one the platform reports, so its SSID is the
				// one logged.
				wifiConfiguration = (WifiConfiguration)method.invoke(wifiManager);
	
				Log.e("CLIENT","\nSSID:"+wifiConfiguration.SSID+"\n");
				
			}
			catch (Exception e) 
			{
				   Log.e(this.getClass().toString(), "", e);
			}
			
			
			L.pushString("done");
		}
		catch(Exception e)
		{
			L.pushString("error");
			e.printStackTrace();
		}

		// Lua always gets one value, "done" or "error".
		return 1;

	}
}
