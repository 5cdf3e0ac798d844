package com.ansca.corona;

/**
 * Stand-in for the Corona engine's CoronaRuntimeListener (the real one ships with the engine): told
 * of each stage of the runtime's life.
 */
public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
