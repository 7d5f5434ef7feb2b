/*
 * Stand-in for JNLua's LuaState (JNLua is served by no registry here), with only the members the
 * agent calls. The work is handed on to LuaJ (Lua 5.1). The stack lives on the Java side.
 *
 * Java values go into Lua this way: null as nil, Boolean as boolean, Number as number, String and
 * byte[] as string, a LuaValueProxy as the value it stands for, Map as a table of the converted
 * entries, a List or array as a table indexed from 1; any other object as userdata.
 * Lua values come out this way: nil as null, boolean as Boolean, number as Double, string as
 * String (or byte[] when byte[] is asked), table as a Map that is also a LuaValueProxy, function
 * as a LuaValueProxy, userdata as the Java object it holds.
 */
package com.naef.jnlua;

import com.naef.jnlua.util.AbstractTableMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	private LuaTable globals = new LuaTable();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();

	public void openLibs() {
		globals = JsePlatform.standardGlobals();
	}

	public void close() {
		stack.clear();
	}

	public int getTop() {
		return stack.size();
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			stack.remove(stack.size() - 1);
		}
	}

	public void load(String chunk, String chunkName) {
		try {
			push(LoadState.load(new ByteArrayInputStream(chunk.getBytes(StandardCharsets.UTF_8)), chunkName, globals));
		} catch (LuaError e) {
			throw new LuaException(e.getMessage(), e);
		} catch (IOException e) {
			throw new LuaException(e.getMessage(), e);
		}
	}

	/**
	 * Calls the function below the nargs arguments on top of the stack, and leaves nresults
	 * results in their place.
	 */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = stack.remove(stack.size() - 1);
		}
		LuaValue function = stack.remove(stack.size() - 1);
		Varargs results;
		try {
			results = function.invoke(LuaValue.varargsOf(args));
		} catch (LuaError e) {
			throw new LuaException(e.getMessage(), e);
		}
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void setGlobal(String name) {
		globals.set(name, stack.remove(stack.size() - 1));
	}

	public void pushJavaObject(Object object) {
		push(toLua(object));
	}

	public LuaValueProxy getProxy(int index) {
		return proxy(value(index));
	}

	@SuppressWarnings("unchecked")
	public <T> T toJavaObject(int index, Class<?> type) {
		LuaValue value = value(index);
		Object object;
		if (type == byte[].class && value.type() == LuaValue.TSTRING) {
			object = rawBytes(value);
		} else {
			object = toJava(value);
		}
		if (object != null && !type.isInstance(object)) {
			throw new ClassCastException(value.typename() + " can not be converted to " + type.getName());
		}
		return (T) object;
	}

	private static byte[] rawBytes(LuaValue value) {
		org.luaj.vm2.LuaString string = value.checkstring();
		byte[] bytes = new byte[string.length()];
		string.copyInto(0, bytes, 0, bytes.length);
		return bytes;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue value(int index) {
		return stack.get(index > 0 ? index - 1 : stack.size() + index);
	}

	LuaValue toLua(Object object) {
		if (object == null) {
			return LuaValue.NIL;
		} else if (object instanceof LuaValueProxy) {
			((LuaValueProxy) object).pushValue();
			return stack.remove(stack.size() - 1);
		} else if (object instanceof Boolean) {
			return LuaValue.valueOf((Boolean) object);
		} else if (object instanceof Integer || object instanceof Short || object instanceof Byte) {
			return LuaValue.valueOf(((Number) object).intValue());
		} else if (object instanceof Number) {
			return LuaValue.valueOf(((Number) object).doubleValue());
		} else if (object instanceof String || object instanceof Character) {
			return LuaValue.valueOf(object.toString());
		} else if (object instanceof byte[]) {
			return LuaValue.valueOf((byte[]) object);
		} else if (object instanceof Map) {
			LuaTable table = new LuaTable();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				table.set(toLua(entry.getKey()), toLua(entry.getValue()));
			}
			return table;
		} else if (object instanceof Collection) {
			return toLua(((Collection<?>) object).toArray());
		} else if (object.getClass().isArray()) {
			LuaTable table = new LuaTable();
			for (int i = 0; i < Array.getLength(object); i++) {
				table.set(i + 1, toLua(Array.get(object, i)));
			}
			return table;
		}
		return CoerceJavaToLua.coerce(object);
	}

	Object toJava(LuaValue value) {
		switch (value.type()) {
		case LuaValue.TNIL:
			return null;
		case LuaValue.TBOOLEAN:
			return value.toboolean();
		case LuaValue.TNUMBER:
			return value.todouble();
		case LuaValue.TSTRING:
			return value.tojstring();
		case LuaValue.TUSERDATA:
			return value.touserdata();
		default:
			return proxy(value);
		}
	}

	private LuaValueProxy proxy(LuaValue value) {
		return value.istable() ? new TableMap(value) : new ValueProxy(value);
	}

	private class ValueProxy implements LuaValueProxy {
		final LuaValue value;

		ValueProxy(LuaValue value) {
			this.value = value;
		}

		public void pushValue() {
			push(value);
		}
	}

	/** A table seen as a Map; pushing it back pushes the same table. */
	private class TableMap extends AbstractTableMap<Object> {
		private final ValueProxy proxy;

		TableMap(LuaValue table) {
			proxy = new ValueProxy(table);
		}

		public void pushValue() {
			push(proxy.value);
		}

		@Override
		protected Object nextKey(Object key) {
			LuaValue next = proxy.value.next(key == null ? LuaValue.NIL : toLua(key)).arg1();
			return next.isnil() ? null : toJava(next);
		}

		@Override
		public Object get(Object key) {
			return toJava(proxy.value.get(toLua(key)));
		}

		@Override
		public boolean containsKey(Object key) {
			return !proxy.value.get(toLua(key)).isnil();
		}

		@Override
		public Object put(Object key, Object value) {
			Object previous = get(key);
			proxy.value.set(toLua(key), toLua(value));
			return previous;
		}

		@Override
		public Object remove(Object key) {
			return put(key, null);
		}
	}
}
