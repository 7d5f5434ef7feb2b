/*
 * Keeps map entries whose keys are compared by identity and held only weakly, on top of a
 * ConcurrentHashMap keyed by Key wrappers. Every public operation first calls purge, which drains
 * the reference queue of Keys whose referents were collected and removes them from the map. Only
 * put and putIfAbsent create Keys registered with the queue. The other operations build a
 * throwaway lookup Key without a queue. entrySet copies the live entries and skips any Key that
 * has been cleared but not yet polled.
 */
package io.selnolor;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys are compared by identity and held weakly: once a key is collected,
 * its entry goes away.
 */
public class ConcurrentWeakIdentityHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V>
{
	private final ConcurrentMap<Key, V> map = new ConcurrentHashMap<Key, V>();
	/**
	 * Receives each stored Key once its referent is collected; purge is the only reader.
	 */
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	@Override
	public V get(Object key)
	{
		purge();
		return map.get(new Key(key, null));
	}

	@Override
	public V put(K key, V value)
	{
		purge();
		return map.put(new Key(key, queue), value);
	}

	@Override
	public V remove(Object key)
	{
		purge();
		return map.remove(new Key(key, null));
	}

	@Override
	public V putIfAbsent(K key, V value)
	{
		purge();
		return map.putIfAbsent(new Key(key, queue), value);
	}

	@Override
	public boolean remove(Object key, Object value)
	{
		purge();
		return map.remove(new Key(key, null), value);
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue)
	{
		purge();
		return map.replace(new Key(key, null), oldValue, newValue);
	}

	@Override
	public V replace(K key, V value)
	{
		purge();
		return map.replace(new Key(key, null), value);
	}

	/**
	 * A snapshot of the entries whose keys are still alive.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Set<Map.Entry<K, V>> entrySet()
	{
		purge();
		Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
		for (Map.Entry<Key, V> entry : map.entrySet())
		{
			// A null here means the key was collected and its Key is still waiting in the queue.
			Object key = entry.getKey().get();
			if (key != null)
				entries.add(new SimpleImmutableEntry<K, V>((K) key, entry.getValue()));
		}
		return entries;
	}

	private void purge()
	{
		Object key;
		// Removal by the queued Key itself works because a cleared Key still keeps its hash and
		// equals itself.
		while ((key = queue.poll()) != null)
			map.remove(key);
	}

	private static class Key extends WeakReference<Object>
	{
		private final int hash;

		Key(Object key, ReferenceQueue<Object> queue)
		{
			super(key, queue);
			// The hash is fixed at construction, so it survives the referent being cleared. A null
			// key hashes to 0.
			hash = System.identityHashCode(key);
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals(Object other)
		{
			if (this == other)
				return true;
			Object key = get();
			// A cleared or null-referent Key equals only itself, so two dead Keys never collide
			// and a null key is never found.
			return other instanceof Key && key != null && key == ((Key) other).get();
		}
	}
}
