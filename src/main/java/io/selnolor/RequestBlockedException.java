package io.selnolor;

public class RequestBlockedException extends OverrideResponseException
{

	public RequestBlockedException(String message)
	{
		// Status 403 with no body argument. The message goes to the superclass.
		super(403, null, message);
		addHeader("Content-Type", "text/plain");
	}

}
