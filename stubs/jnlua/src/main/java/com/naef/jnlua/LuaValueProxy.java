/*
 * Stand-in for JNLua's LuaValueProxy: a Java handle on a Lua value that can be pushed back onto
 * the stack of its LuaState.
 */
package com.naef.jnlua;

public interface LuaValueProxy {
	void pushValue();
}
