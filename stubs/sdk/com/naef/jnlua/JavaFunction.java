package com.naef.jnlua;

/**
 * Stand-in for JNLua's JavaFunction (the real one ships with the Corona engine): a Java function
 * that Lua calls. Its arguments are at 1..n on the LuaState's stack; it returns how many values on
 * the top of the stack are its results.
 */
public interface JavaFunction {
	int invoke(LuaState luaState);
}
