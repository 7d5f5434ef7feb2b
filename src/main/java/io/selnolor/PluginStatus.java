/*
 * Lifecycle states of a plugin, reported in lowercase in the environment report.
 */
package io.selnolor;

public enum PluginStatus {
	PENDING, LOADED, FAILED, DISABLED
}
