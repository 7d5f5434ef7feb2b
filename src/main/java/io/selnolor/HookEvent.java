/*
 * Value object for one hook firing on a request: request id, plugin name, hook name and an untyped
 * meta map, with equality over all four fields.
 */
package io.selnolor;

import java.util.HashMap;
import java.util.Map;

public class HookEvent {

	private String requestId;
	private String plugin;
	private String hook;
	private Map meta;

	public HookEvent(String requestId, String plugin, String hook, Map meta) {
		this.requestId = requestId;
		this.plugin = plugin;
		this.hook = hook;
		this.meta = meta;
	}

	public HookEvent(String requestId, String plugin, String hook) {
		// Defaults meta to an empty map so that equals and toString have a map to work on.
		this(requestId, plugin, hook, new HashMap());
	}

	public String getRequestId() {
		return requestId;
	}

	public String getPlugin() {
		return plugin;
	}

	public String getHook() {
		return hook;
	}

	public Map getMeta() {
		return meta;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof HookEvent)) {
			return false;
		}

		HookEvent other = (HookEvent)object;
		// Expects non-null requestId, plugin and hook; two null metas compare equal through the
		// identity check.
		return requestId.equals(other.requestId) &&
			plugin.equals(other.plugin) &&
			hook.equals(other.hook) &&
			(meta == other.meta || meta.equals(other.meta));
	}

	@Override
	public String toString() {
		return plugin + "." + hook + meta.toString();
	}
}
