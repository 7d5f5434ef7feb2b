package io.selnolor;

import java.util.HashMap;
import java.util.Map;

/**
 * One hook firing: request, plugin, hook and plugin-specific meta.
 */
public class HookEvent {

	private String requestId;
	private String plugin;
	private String hook;
	private java.util.Map meta;

	public HookEvent(String requestId, String plugin, String hook, java.util.Map meta) {
		this.requestId = requestId;
		this.plugin = plugin;
		this.hook = hook;
		this.meta = meta;
	}

	public HookEvent(String requestId, String plugin, String hook) {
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

	public java.util.Map getMeta() {
		return meta;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof HookEvent)) {
			return false;
		}

		HookEvent castedObject = (HookEvent)object;
		// requestId, plugin and hook must be non-null on this side. meta matches by reference or
		// by equals.
		return requestId.equals(castedObject.requestId) &&
			plugin.equals(castedObject.plugin) &&
			hook.equals(castedObject.hook) &&
			(meta == castedObject.meta || meta.equals(castedObject.meta));
	}

	@Override
	public String toString() {
		// For example, plugin "sql", hook "query" and empty meta give "sql.query{}".
		return plugin + "." + hook + meta.toString();
	}
}
