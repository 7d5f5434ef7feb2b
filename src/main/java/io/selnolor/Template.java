/*
 * Identifies a template by name, file and the SHA-1 hex digest of its source, with the file
 * defaulting to the name. Each public constructor hashes the source, then reports the template API
 * plugin to the agent's environment reporter as loaded. The protected constructor leaves the
 * digest null and reports nothing, so a subclass supplies values through setSha and setFile.
 */
package io.selnolor;

import io.selnolor.deps.org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;

public class Template
{
	private String name;
	private String file;
	private String sha;

	public Template(String name, String file, InputStream source) throws IOException
	{
		if (name == null)
			throw new IllegalArgumentException("name is required");
		this.name = name;
		if (file == null)
			throw new IllegalArgumentException("file is required");
		this.file = file;
		// Reads the stream to its end. The digest is 40 lowercase hex characters.
		this.sha = DigestUtils.sha1Hex(source);
		reportAPIPlugin(PluginStatus.LOADED);
	}

	public Template(String name, InputStream source) throws IOException
	{
		this(name, name, source);
	}

	public Template(String name, String file, String source)
	{
		if (name == null)
			throw new IllegalArgumentException("name is required");
		this.name = name;
		if (file == null)
			throw new IllegalArgumentException("file is required");
		this.file = file;
		this.sha = DigestUtils.sha1Hex(source);
		reportAPIPlugin(PluginStatus.LOADED);
	}

	public Template(String name, String source)
	{
		this(name, name, source);
	}

	/**
	 * Sets only the name and uses it as the file; the sha stays null until setSha is called.
	 */
	protected Template(String name)
	{
		if (name == null)
			throw new IllegalArgumentException("name is required");
		this.name = name;
		this.file = name;
	}
	public static void reportAPIPlugin(PluginStatus status)
	{
		Agent.getInstance().getEnvironmentReporter().reportPlugin("Template API", status, new String[] { "template_render_done" });
	}

	public String getName()
	{
		return name;
	}

	public String getFile()
	{
		return file;
	}

	protected void setFile(String file)
	{
		this.file = file;
	}

	public String getSha()
	{
		return sha;
	}

	protected void setSha(String sha)
	{
		this.sha = sha;
	}

}
