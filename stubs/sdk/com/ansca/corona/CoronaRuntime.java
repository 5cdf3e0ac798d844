package com.ansca.corona;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the Corona engine's CoronaRuntime (the real one ships with the engine): one Lua state,
 * and the tasks dispatched to it, which run when the host calls runPendingTasks on its own thread.
 */
public class CoronaRuntime {
	private static final Map<LuaState, CoronaRuntime> RUNTIMES = new ConcurrentHashMap<>();

	private final LuaState luaState;
	private final Queue<CoronaRuntimeTask> tasks = new ConcurrentLinkedQueue<>();
	private volatile boolean disposed;

	CoronaRuntime(LuaState luaState) {
		this.luaState = luaState;
		RUNTIMES.put(luaState, this);
	}

	static CoronaRuntime of(LuaState luaState) {
		return RUNTIMES.get(luaState);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	public boolean wasDisposed() {
		return disposed;
	}

	void queue(CoronaRuntimeTask task) {
		tasks.add(task);
	}

	/** Runs the tasks queued so far; returns whether there were any. */
	boolean runPendingTasks() {
		boolean ran = false;
		CoronaRuntimeTask task;
		while (!disposed && (task = tasks.poll()) != null) {
			task.executeUsing(this);
			ran = true;
		}
		return ran;
	}

	void dispose() {
		disposed = true;
		RUNTIMES.remove(luaState);
		luaState.close();
	}
}
