/*
 * Lua function "checkDMVC" that reports whether a service answering a fixed action in a fixed
 * package can be bound. It tries bindService, releases any binding at once and hands the boolean
 * to a Lua callback.
 */
package plugin.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class CheckDMVC implements NamedJavaFunction {

	private static final String TAG = "tillplugin";

	@Override
	public String getName() {
		return "checkDMVC";
	}

	@Override
	public int invoke(LuaState L) {

		Context context = CoronaEnvironment.getApplicationContext();
		String packageName = context.getPackageName();

		Intent intent = new Intent();
		intent.putExtra("App", packageName);
		intent.setAction("com.palmapos.mobile.dm.vchasno");
		intent.setPackage("com.embarcadero.services.EDMRemoteService");

		// bindService returns true when the system found a matching service and started binding,
		// so the result tells whether that app is present.
		boolean vchasnoInstalled = context.bindService(intent, connEvent,
				Context.BIND_AUTO_CREATE);
		// The binding is needed only for this check, so it is released at once.
		if (vchasnoInstalled) {
			context.unbindService(connEvent);
		}

		Log.d(TAG, "test inet YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY !!: " + packageName);
		Log.d(TAG, "test inet YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY !!: "
				+ vchasnoInstalled);

		// call(1, 0) calls the value just below the pushed boolean, so the Lua caller must pass a
		// function as its last argument; any value it returns is dropped.
		L.pushBoolean(vchasnoInstalled);
		L.call(1, 0);
		return 0;
	}

	/**
	 * Both callbacks do nothing; the object serves only as the handle that bindService and
	 * unbindService need.
	 */
	private ServiceConnection connEvent = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName arg0) {
		}

		public void onServiceConnected(ComponentName arg0, IBinder service) {
			return;
		}
	};

}
