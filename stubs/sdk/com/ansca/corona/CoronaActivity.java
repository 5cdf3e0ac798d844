package com.ansca.corona;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the Corona engine's CoronaActivity (the real one ships with the engine): it makes the
 * runtime and its Lua state when created, and hands each activity result to the handler that owns
 * the result's request code.
 */
public class CoronaActivity extends Activity {
	/** Gets the results of the activities started with its request code. */
	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private final Map<Integer, OnActivityResultHandler> resultHandlers = new HashMap<>();
	private int lastRequestCode = 0;
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runtime = new CoronaRuntime(new LuaState());
		CoronaEnvironment.loaded(this, runtime);
	}

	CoronaRuntime getRuntime() {
		return runtime;
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
	}

	/** Returns the request code that the handler's activity results come back with. */
	public int registerActivityResultHandler(OnActivityResultHandler handler) {
		lastRequestCode++;
		resultHandlers.put(lastRequestCode, handler);
		return lastRequestCode;
	}

	public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
		resultHandlers.values().remove(handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			handler.onHandleActivityResult(this, requestCode, resultCode, data);
		}
	}
}
