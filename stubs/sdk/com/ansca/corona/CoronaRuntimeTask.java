package com.ansca.corona;

/**
 * Stand-in for the Corona engine's CoronaRuntimeTask (the real one ships with the engine): work that
 * a CoronaRuntimeTaskDispatcher hands to the runtime, run on the runtime's own thread.
 */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
