/*
 * Stand-in for JNLua's LuaException: a Lua error, carrying Lua's message.
 */
package com.naef.jnlua;

public class LuaException extends RuntimeException {
	public LuaException(String message, Throwable cause) {
		super(message, cause);
	}
}
