package io.selnolor;

public interface HookListener {
	/**
	 * Receives one HookEvent per triggered hook.
	 */
	public abstract void hookTriggered(HookEvent event);
}
