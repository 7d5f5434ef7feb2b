package com.naef.jnlua;

import io.selnolor.ResourceManager;

/**
 * Provides support for loading JNLua's native library.
 */
public final class NativeSupport {
	// -- Static
	
	private static final NativeSupport INSTANCE = new NativeSupport();
	
	/**
	 * Returns the singleton instance.
	 * @return the instance
	 */
	public static NativeSupport getInstance() {
		// The single instance is created eagerly, so every caller shares one loader setting.
		return INSTANCE;
	}
	
	// -- State
	
	private Loader loader = new DefaultLoader();
	
	// -- Construction
	
	private NativeSupport() {
	}
	
	// -- Loader access
	
	/**
	 * Returns the current loader.
	 * @return the loader
	 */
	public Loader getLoader() {
		return loader;
	}
	
	/**
	 * Sets a different loader.
	 *
	 * @param loader
	 *            the loader
	 * @throws NullPointerException
	 *             if the loader is <code>null</code>
	 */
	public void setLoader(Loader loader) {
		// Rejects null here, so a later load() cannot fail on a missing loader.
		if (loader == null) {
			throw new NullPointerException("loader must not be null");
		}
		this.loader = loader;
	}
	
	// -- Inner classes
	
	/**
	 * Loads the native library. Upon a successful return from the {@link #load()} method, the
	 * JNLua native library will be available.
	 */
	public interface Loader {
		void load();
	}
	
	/**
	 * The default platform-dependent loader.
	 */
	private class DefaultLoader implements Loader {
		// -- Loader methods
		
		@Override
		public void load() {
			ResourceManager resourceManager = new ResourceManager();
			
			String path = resourceManager.getResourcePath(filename());
			System.load(path);
		}
		
		// -- Private methods
		
		private String filename() {
			// For example, 64-bit Linux gives "com/naef/jnlua/libjnlua-Linux-x86_64.so"; os(),
			// arch() and ext() must follow the naming of the bundled files.
			return "com/naef/jnlua/libjnlua-" + os() + "-" + arch() + "." + ext();
		}
		
		private String os() {
			String name = System.getProperty("os.name");
			
			// Any OS name without "Mac" or "Windows" is treated as Linux.
			if (name.contains("Mac"))
				return "Darwin";
			else if (name.contains("Windows"))
				return "Windows";
			else
				return "Linux";
		}
		
		private String arch() {
			String arch = System.getProperty("os.arch");

			// Only "amd64" and "i686" are renamed; other os.arch values pass through unchanged.
			if (arch.equals("amd64"))
				return "x86_64";
			else if (arch.equals("i686"))
				return "x86";
			else
				return arch;
		}
		
		private String ext() {
			String name = System.getProperty("os.name");
			
			if (name.contains("Mac"))
				return "jnilib";
			else if (name.contains("Windows"))
				return "dll";
			else
				return "so";
		}
	}
}
