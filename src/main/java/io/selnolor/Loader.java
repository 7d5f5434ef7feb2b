package io.selnolor;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.jar.JarFile;

/**
 * Entry point that locates the agent jar and hands control to io.selnolor.Agent.
 */
public class Loader {

	private static JarFile jarFile;

	public static void premain(String agentArgs, Instrumentation inst) {
		try {
			// Make the agent jar visible to the bootstrap class loader
			inst.appendToBootstrapClassLoaderSearch(getJarFile());

			// Load the real agent through the system class loader and hand over
			ClassLoader classLoader = ClassLoader.getSystemClassLoader();
			// Resolved by name after the jar was appended, so with parent delegation Agent comes
			// from the bootstrap loader.
			Class<?> agentClass = classLoader.loadClass("io.selnolor.Agent");
			Method premain = agentClass.getDeclaredMethod("premain", String.class, Instrumentation.class);
			premain.invoke(null, agentArgs, inst);
		} catch (Throwable t) {
			System.err.println("Error bootstrapping Immunio agent: " + t);
			t.printStackTrace();
		}
	}

	public static JarFile getJarFile() throws IOException {
		if (jarFile == null) {
			URL url = getJarURL();
			// URL paths are percent-encoded, for example "%20" for a space; decoding yields a file
			// path. The result is cached after the first call.
			jarFile = new JarFile(URLDecoder.decode(url.getFile(), "UTF-8"));
		}

		return jarFile;
	}

	/**
	 * Searches the URLs of our class loader for the agent jar file.
	 */
	private static URL getJarURL() throws IOException {
		ClassLoader classLoader = Loader.class.getClassLoader();
		if (classLoader == null) {
			classLoader = ClassLoader.getSystemClassLoader();
		}

		if (classLoader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) classLoader).getURLs();
			for (URL url : urls) {
				if (url.getFile().matches(".*/immunio-[^/]+\\.jar$")) {
					return url;
				}
			}
		}

		// On Java 9 and later the system class loader is no URLClassLoader, and the copy of this
		// class in the bootstrap loader has no code source: ask the system class loader, which
		// holds the agent jar, where this class comes from.
		URL classURL = ClassLoader.getSystemClassLoader().getResource("io/selnolor/Loader.class");
		if (classURL != null && classURL.getProtocol().equals("jar")) {
			URL url = ((JarURLConnection) classURL.openConnection()).getJarFileURL();
			if (url.getFile().matches(".*/immunio-[^/]+\\.jar$")) {
				return url;
			}
		}

		throw new IOException("Can't find agent Jar file in classpath");
	}
}
