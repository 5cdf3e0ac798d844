package com.naef.jnlua;

/**
 * Stand-in for JNLua's NamedJavaFunction (the real one ships with the Corona engine): a Java
 * function that LuaState.register stores under its name.
 */
public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
