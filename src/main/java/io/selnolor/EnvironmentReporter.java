/*
 * Collects a description of the JVM, operating system and host network once at construction,
 * merges it with plugin states, and adds it to an outgoing report only when it differs from the
 * one last added. Plugins arrive through reportPlugin and transformers through addTransformer. At
 * each sendingReport, getPlugins lets every transformer update or create the entry keyed by its
 * category, then flattens the entries into plain maps. The change check relies on map equality, so
 * the hook sets put into the report are fresh copies. messageReceived does nothing, so the
 * reporter only contributes to report building.
 */
package io.selnolor;

import io.selnolor.channel.ChannelListener;
import io.selnolor.channel.Message;
import io.selnolor.transformers.Transformer;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnvironmentReporter implements ChannelListener {
	/**
	 * Runtime, platform and host data captured once by the constructor; later changes such as a
	 * new IP address are not picked up.
	 */
	private Map<String, Object> baseEnvironment;
	/**
	 * Environment attached to the most recent report; null until the first sendingReport, which
	 * therefore always attaches one.
	 */
	private Map<String, Object> lastEnvironment;
	/**
	 * Keyed by plugin name; a second report for the same name replaces the earlier entry.
	 */
	private Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private List<Transformer> transformers = new ArrayList<Transformer>();

	public EnvironmentReporter() {
		baseEnvironment = getEnvironment();
	}

	public void addTransformer(Transformer transformer) {
		transformers.add(transformer);
	}

	/**
	 * The hooks array is copied into a set, so duplicate hook names collapse and later changes to
	 * the array are not seen.
	 */
	public void reportPlugin(String name, String version, PluginStatus status, String[] hooks) {
		plugins.put(name, new Plugin(version, status, hooks));
	}

	public void reportPlugin(String name, PluginStatus status, String[] hooks) {
		reportPlugin(name, null, status, hooks);
	}

	/**
	 * Builds three nested maps (runtime, platform and host); values read from system properties or
	 * host lookups may be null when unavailable.
	 */
	private Map<String, Object> getEnvironment() {
		Map<String, Object> env = new HashMap<String, Object>();

		Map<String, String> runtime = new HashMap<String, String>();
		runtime.put("vendor", System.getProperty("java.vendor"));
		runtime.put("version", System.getProperty("java.version"));
		env.put("runtime", runtime);

		Map<String, String> platform = new HashMap<String, String>();
		platform.put("arch", System.getProperty("os.arch"));
		platform.put("name", System.getProperty("os.name"));
		platform.put("version", System.getProperty("os.version"));
		env.put("platform", platform);

		Map<String, Object> host = new HashMap<String, Object>();
		host.put("hostname", getHostname());
		host.put("hostname_ip", getHostnameIP());
		host.put("ips", getIPs());
		env.put("host", host);

		return env;
	}

	public void sendingReport(Map<String, Object> reportData) {
		// Copies only the top level of baseEnvironment; the nested maps are shared, but nothing
		// here modifies them after construction.
		Map<String, Object> env = new HashMap<String, Object>(baseEnvironment);
		env.put("plugins", getPlugins());
		// Example: two reports in a row with no plugin or transformer change build equal maps, so
		// only the first report carries the "environment" key.
		if (lastEnvironment == null || !env.equals(lastEnvironment)) {
			reportData.put("environment", env);
			lastEnvironment = env;
		}
	}

	public void messageReceived(Message message) { }

	/**
	 * Returns null when the local host name can't be resolved, leaving a null hostname entry.
	 */
	private String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	private String getHostnameIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Collects every address of each non-loopback interface, IPv4 and IPv6 alike; substring(1)
	 * drops the first character of InetAddress.toString(), which is a slash when the address
	 * carries no host name. A SocketException yields an empty list rather than failing
	 * construction.
	 */
	private ArrayList<String> getIPs() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			ArrayList<String> stringIps = new ArrayList<String>();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isLoopback()) {
					continue;
				}
				List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
				for (InterfaceAddress address : addresses) {
					stringIps.add(address.getAddress().toString().substring(1));
				}
			}
			return stringIps;
		} catch (SocketException e) {
			return new ArrayList<String>();
		}
	}

	@Override
	public String toString() {
		// Shows only the base environment, without plugin state.
		return String.format("<Environment %s>", prettify(baseEnvironment, "\t"));
	}

	/**
	 * Recursive through prettify(Object): each nested map starts on a new line and its entries get
	 * one more tab, so "runtime" prints as a tab-indented key followed by its vendor and version
	 * lines indented with two tabs.
	 */
	private String prettify(Map<?, ?> map, String indent) {
		StringBuilder out = new StringBuilder();
		out.append("\n");
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			out.append(String.format(
					"%s%s: %s",
					indent, entry.getKey(), prettify(entry.getValue(), indent + "\t")));
		}
		return out.toString();
	}

	private String prettify(Object obj, String indent) {
		if (obj instanceof Map) {
			return prettify((Map<?, ?>) obj, indent);
		} else {
			return String.valueOf(obj) + "\n";
		}
	}

	/**
	 * Mutable per-plugin state merged from reportPlugin calls and transformer updates.
	 */
	private static class Plugin {
		Set<String> hooks = new HashSet<String>();
		String version;
		PluginStatus status;

		// No-arg constructor used for plugins only known through transformers
		public Plugin() { }

		public Plugin(String version, PluginStatus status, String[] hooks) {
			this.version = version;
			this.status = status;
			this.hooks.addAll(Arrays.asList(hooks));
		}

		/**
		 * Hooks are only ever added. The version is taken from the transformer unless it is still
		 * PENDING. The status is overwritten unless the transformer reports LOADED and a status is
		 * already set, so FAILED followed by LOADED leaves FAILED, while LOADED followed by
		 * PENDING becomes PENDING.
		 */
		public void update(Transformer transformer) {
			hooks.addAll(Arrays.asList(transformer.getHooks()));
			if (transformer.getStatus() != PluginStatus.PENDING) {
				version = transformer.getTransformedVersion();
			}
			if (status == null || transformer.getStatus() != PluginStatus.LOADED) {
				status = transformer.getStatus();
			}
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			// A copy, so the last environment sent keeps the hooks it had and a later update() shows
			// as a change.
			map.put("hooks", new HashSet<String>(hooks));
			// Status is serialized as its lowercase name, e.g. "loaded".
			map.put("status", status.toString().toLowerCase());
			if (version != null) {
				map.put("version", version);
			}

			return map;
		}
	}

	/**
	 * Shallow copy: the Plugin objects are shared, so update() changes the objects stored by
	 * reportPlugin, and the effects persist into later calls. Entries created only for
	 * transformers are rebuilt on each call.
	 */
	private Map<String, Map<String, Object>> getPlugins() {
		Map<String, Plugin> plugins = new HashMap<String, Plugin>(this.plugins);

		for (Transformer transformer : transformers) {
			// Several transformers with the same category merge into one entry in list order.
			Plugin plugin = plugins.get(transformer.getCategory());
			if (plugin == null) {
				plugin = new Plugin();
				plugins.put(transformer.getCategory(), plugin);
			}

			plugin.update(transformer);
		}

		Map<String, Map<String, Object>> pluginsData = new HashMap<String, Map<String, Object>>();
		for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
			pluginsData.put(entry.getKey(), entry.getValue().toMap());
		}

		return pluginsData;
	}
}
