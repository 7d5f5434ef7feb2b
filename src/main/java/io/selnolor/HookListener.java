/*
 * Callback interface for receiving a HookEvent when a hook fires.
 */
package io.selnolor;

public interface HookListener {
	void hookTriggered(HookEvent event);
}
