package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

/**
 * Stand-in for the Corona engine's CoronaLua (the real one ships with the engine): registry
 * references to Lua values, and events sent to a Lua listener, which is a function, or a table whose
 * field of the event's name is one.
 */
public final class CoronaLua {
	private CoronaLua() {
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	public static boolean isListener(LuaState L, int index, String eventName) {
		LuaType type = L.type(index);
		if (type == LuaType.FUNCTION) {
			return true;
		}
		if (type != LuaType.TABLE) {
			return false;
		}
		L.getField(index, eventName);
		boolean listener = L.type(-1) == LuaType.FUNCTION;
		L.pop(1);
		return listener;
	}

	/** Pushes a new event table whose name field is eventName. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/** Pops the event on the top of the stack and calls the listener with it. */
	public static void dispatchEvent(LuaState L, int listenerRef, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
		if (L.type(-1) == LuaType.TABLE) {
			// table listener: listener[event.name](listener, event)
			L.getField(-2, "name");
			String name = L.toString(-1);
			L.pop(1);
			L.getField(-1, name);
			L.insert(-3);
			L.insert(-2);
			L.call(2, nresults);
		} else {
			L.insert(-2);
			L.call(1, nresults);
		}
	}
}
