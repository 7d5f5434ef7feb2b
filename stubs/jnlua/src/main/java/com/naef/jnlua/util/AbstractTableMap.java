/*
 * Stand-in for JNLua's AbstractTableMap: a Lua table seen as a Java Map. Keys and values are
 * converted on each access, so the map reads and writes the live table.
 */
package com.naef.jnlua.util;

import com.naef.jnlua.LuaValueProxy;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class AbstractTableMap<K> extends AbstractMap<K, Object> implements LuaValueProxy {

	/** Returns the key after the given one in the table's traversal order, or null at the end. */
	protected abstract K nextKey(K key);

	@Override
	public Set<Map.Entry<K, Object>> entrySet() {
		return new AbstractSet<Map.Entry<K, Object>>() {
			@Override
			public Iterator<Map.Entry<K, Object>> iterator() {
				return new Iterator<Map.Entry<K, Object>>() {
					private K next = nextKey(null);

					public boolean hasNext() {
						return next != null;
					}

					public Map.Entry<K, Object> next() {
						if (next == null) {
							throw new NoSuchElementException();
						}
						K key = next;
						next = nextKey(key);
						return new SimpleEntry<K, Object>(key, get(key));
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public int size() {
				int size = 0;
				for (K key = nextKey(null); key != null; key = nextKey(key)) {
					size++;
				}
				return size;
			}
		};
	}
}
