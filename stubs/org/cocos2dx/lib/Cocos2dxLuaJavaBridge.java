/*
 * Stand-in for the Cocos2d-x engine's Lua bridge (no Lua runs here): each value handed to a Lua
 * function is printed as "lua <id> <- <value>" and kept as that function's last value.
 */
package org.cocos2dx.lib;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {

	private static final Map<Integer, String> lastValues = new HashMap<Integer, String>();

	public static synchronized void callLuaFunctionWithString(int luaFunctionId, String value) {
		System.out.println("lua " + luaFunctionId + " <- " + value);
		lastValues.put(luaFunctionId, value);
	}

	public static void releaseLuaFunction(int luaFunctionId) {
	}

	/** The last value that Lua function got, or null. */
	public static synchronized String getLastValue(int luaFunctionId) {
		return lastValues.get(luaFunctionId);
	}
}
