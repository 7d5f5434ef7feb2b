package io.selnolor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thrown from a hook when a handler replaces the response. The hook templates catch it and write
 * its status, headers (each a [name, value] list) and body to the client.
 */
public class OverrideResponseException extends RuntimeException
{
	private int status;
	private List<List<String>> headers;
	private String body;

	public OverrideResponseException(int status, List<List<String>> headers, String body)
	{
		super("Response overridden with status " + status);
		this.status = status;
		this.headers = headers == null ? new ArrayList<List<String>>() : headers;
		this.body = body;
	}

	public int getStatus()
	{
		return status;
	}

	public List<List<String>> getHeaders()
	{
		return headers;
	}

	public String getBody()
	{
		return body;
	}

	public void addHeader(String name, String value)
	{
		headers.add(Arrays.asList(name, value));
	}
}
