package com.talrolin.framework.exception;

/**
 * Unchecked exception for failures that callers need not declare.
 */
public class SystemRtException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public SystemRtException(String message)
	{
		super(message);
	}

	public SystemRtException(Throwable cause)
	{
		super(cause);
	}

}
