// Stand-in for the outside framework's checked base exception, with only the members this library calls.
package com.wagerworks.framework.util.exception;

public class ExceptionWrapper extends Exception
{
	private static final long serialVersionUID = 1L;

	public ExceptionWrapper()
	{
		super();
	}

	public ExceptionWrapper(String message)
	{
		super(message);
	}

	public ExceptionWrapper(Throwable cause)
	{
		super(cause);
	}

	public ExceptionWrapper(String message, Throwable cause)
	{
		super(message, cause);
	}

}
