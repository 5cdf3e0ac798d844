package com.naef.jnlua;

/**
 * Stand-in for JNLua's LuaRuntimeException (the real one ships with the Corona engine): a Lua error
 * seen from Java. Thrown by the check methods and by call; when a Java function lets it escape, Lua
 * sees it as an error.
 */
public class LuaRuntimeException extends RuntimeException {
	public LuaRuntimeException(String message) {
		super(message);
	}

	public LuaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
