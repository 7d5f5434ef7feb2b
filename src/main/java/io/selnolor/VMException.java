package io.selnolor;

/**
 * A failure inside the Lua VM.
 */
public class VMException extends ExecutionException
{
	public VMException(String message)
	{
		super(message);
	}

	public VMException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
