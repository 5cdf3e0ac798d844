package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher (the real one ships with the engine):
 * queues tasks, from any thread, for the runtime that owns the given Lua state.
 */
public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		runtime = CoronaRuntime.of(luaState);
	}

	public void send(CoronaRuntimeTask task) {
		if (runtime != null) {
			runtime.queue(task);
		}
	}
}
