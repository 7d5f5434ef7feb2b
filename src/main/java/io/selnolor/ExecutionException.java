package io.selnolor;

/**
 * A failure running hook code or converting data for it.
 */
public class ExecutionException extends Exception
{
	public ExecutionException(String message)
	{
		super(message);
	}

	public ExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
