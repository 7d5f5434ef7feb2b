package io.selnolor;

import java.io.IOException;

/**
 * An HTTP response with a status outside 2xx.
 */
public class HTTPException extends IOException
{
	private int statusCode;

	public HTTPException(int statusCode)
	{
		super("HTTP status " + statusCode);
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
