package io.selnolor;

public class RequestBlockedException extends OverrideResponseException
{

	public RequestBlockedException(String message)
	{
		// Status 403 with no headers; the message is the body.
		super(403, null, message);
		addHeader("Content-Type", "text/plain");
	}

}
