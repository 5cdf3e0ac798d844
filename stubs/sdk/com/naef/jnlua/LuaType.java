package com.naef.jnlua;

/**
 * Stand-in for JNLua's LuaType (the real one ships with the Corona engine). The constants keep Lua's
 * own type order, so a LuaJ type number is the ordinal.
 */
public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD;

	/** The name that Lua's type() gives. */
	public String displayText() {
		return this == LIGHTUSERDATA ? "light userdata" : name().toLowerCase();
	}
}
