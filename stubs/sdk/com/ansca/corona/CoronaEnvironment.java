package com.ansca.corona;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;

/**
 * Stand-in for the Corona engine's CoronaEnvironment (the real one ships with the engine): the
 * running CoronaActivity, the application context and the runtime listeners.
 */
public final class CoronaEnvironment {
	private static final List<CoronaRuntimeListener> LISTENERS = new CopyOnWriteArrayList<>();
	private static CoronaActivity activity;
	private static Context applicationContext;
	private static CoronaRuntime runtime;
	private static boolean started;

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/** A listener added after the runtime has loaded is told of that runtime at once. */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		LISTENERS.add(listener);
		if (runtime != null) {
			listener.onLoaded(runtime);
			if (started) {
				listener.onStarted(runtime);
			}
		}
	}

	static void loaded(CoronaActivity coronaActivity, CoronaRuntime loadedRuntime) {
		activity = coronaActivity;
		applicationContext = coronaActivity.getApplicationContext();
		runtime = loadedRuntime;
		started = false;
		for (CoronaRuntimeListener listener : LISTENERS) {
			listener.onLoaded(loadedRuntime);
		}
	}

	static void started() {
		started = true;
		for (CoronaRuntimeListener listener : LISTENERS) {
			listener.onStarted(runtime);
		}
	}

	static void exiting() {
		for (CoronaRuntimeListener listener : LISTENERS) {
			listener.onExiting(runtime);
		}
		LISTENERS.clear();
		runtime.dispose();
		runtime = null;
		activity = null;
	}
}
