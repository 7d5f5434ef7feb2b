/*
 * Turns a resource name into a path on the local file system. When the code runs from a jar, the
 * resource is copied from the class path into temporary files. Otherwise it is looked up under
 * src/main/resources in the working directory, then in a lua-hooks directory there.
 * getResourcePath asks each loader in order and returns the first non-null path. It throws IOError
 * when an I/O step fails or when no loader finds the name.
 */
package io.selnolor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceManager
{
	private List<Loader> loaders = new ArrayList<Loader>();

	public ResourceManager()
	{
		if (isInJar())
			loaders.add(new JarLoader());
		else
		{
			String root = System.getProperty("user.dir");
			File rootDir = new File(root);
			File resourcePath = new File(rootDir, "/src/main/resources");
			loaders.add(new DirectoryLoader(resourcePath));
			// Maps "io/selnolor/lua-hooks/x.lua" to "<cwd>/lua-hooks/x.lua".
			loaders.add(new VirtualDirectoryLoader(root + "/lua-hooks", "io/selnolor/lua-hooks"));
		}
	}

	public String getResourcePath(String name)
	{
		try
		{
			for (Loader loader : loaders)
			{
				String path = loader.getResourcePath(name);
				if (path != null)
					return path;
			}
		}
		catch (IOException e)
		{
			throw new IOError(e);
		}
		// Reached when every loader returned null.
		throw new IOError(new FileNotFoundException(name+" not found"));
	}

	private boolean isInJar()
	{
		URL classURL = getClass().getResource("ResourceManager.class");
		// If the class file has no URL, the code assumes it runs from a jar and uses the jar
		// loader.
		if (classURL == null)
			return true;
		return classURL.getProtocol().equals("jar");
	}

	private static interface Loader
	{
		public String getResourcePath(String name) throws IOException;
	}


	private static class DirectoryLoader implements Loader
	{
		private File root;

		public DirectoryLoader(String root)
		{
			this.root = new File(root);
		}

		public DirectoryLoader(File root)
		{
			this.root = root;
		}

		@Override
		public String getResourcePath(String name) throws IOException
		{
			File file = new File(root, name);
			// Only existence is checked, so a directory with that name also matches.
			if (file.exists())
				return file.getAbsolutePath();
			return null;
		}

	}

	private static class VirtualDirectoryLoader extends DirectoryLoader
	{
		private String virtualPath;

		public VirtualDirectoryLoader(String root, String virtualPath)
		{
			super(root);
			this.virtualPath = virtualPath;
		}

		@Override
		public String getResourcePath(String name) throws IOException
		{
			// Strips the leading virtual prefix and its slash. Names without the prefix pass
			// through unchanged and are resolved against root as they are.
			return super.getResourcePath(name.replaceFirst("^"+virtualPath+"/", ""));
		}
	}

	private static class JarLoader implements Loader
	{
		private ClassLoader classLoader;

		public JarLoader()
		{
			classLoader = ClassLoader.getSystemClassLoader();
		}

		@Override
		public String getResourcePath(String name) throws IOException
		{
			// A trailing slash asks for a whole directory, such as "io/selnolor/lua-hooks/"; any
			// other name is a single file.
			if (name.endsWith("/"))
				return writeResourcesToTempDirectory(name);
			else
				return writeResourceToTempFile(name);
		}

		private String writeResourceToTempFile(String name) throws IOException
		{
			// For example, "io/selnolor/x.lua" gives the prefix "io-selnolor-x-lua". Only a name
			// ending in ".dll" keeps its extension, as the temp file suffix.
			String prefix = name.replaceAll("[/.]", "-");
			String suffix = name.endsWith(".dll") ? ".dll" : "";
			File tempFile = File.createTempFile(prefix, suffix);
			// Registered for deletion when the JVM exits, so extracted copies last for the whole
			// run.
			tempFile.deleteOnExit();
			InputStream input = classLoader.getResourceAsStream(name);
			if (input == null)
				return null;
			writeInputStreamToFile(input, tempFile);
			return tempFile.getAbsolutePath();
		}

		private void writeInputStreamToFile(InputStream in, File file) throws IOException
		{
			byte[] buffer = new byte[1024];
			int read = -1;
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(file);
				while ((read = in.read(buffer)) != -1)
					fos.write(buffer, 0, read);

			}
			finally
			{
				// Both streams are closed even if a read or write fails, including the input
				// stream passed in by the caller.
				in.close();
				if (fos != null)
					fos.close();
			}
		}

		private String writeResourcesToTempDirectory(String name) throws IOException
		{
			File tempDir = createTempDirectory();

			URL resourceUrl = classLoader.getResource(name);
			if (resourceUrl == null)
				return null;
			JarURLConnection connection = (JarURLConnection) resourceUrl.openConnection();
			JarFile jar = connection.getJarFile();

			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				// Copies every file entry whose name starts with the prefix, keeping its relative
				// path so that the tree is rebuilt under tempDir.
				if (entry.getName().startsWith(name) && (!entry.isDirectory()))
				{
					File file = new File(tempDir, entry.getName());
					file.getParentFile().mkdirs();
					file.createNewFile();
					file.deleteOnExit();
					writeInputStreamToFile(jar.getInputStream(entry), file);
				}
			}

			// For example, the name "a/b/" returns "<tempDir>/a/b/", the copied directory itself.
			return tempDir.getAbsolutePath() + "/" + name;
		}

		private File createTempDirectory() throws IOException
		{
			// Deleting the new temp file and creating a directory at the same path reuses the
			// unique name it was given.
			final File createdFolder = File.createTempFile("resources", "");
			createdFolder.delete();
			createdFolder.mkdir();
			return createdFolder;
		}

	}

}
