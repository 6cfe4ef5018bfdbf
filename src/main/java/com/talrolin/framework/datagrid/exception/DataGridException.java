package com.talrolin.framework.datagrid.exception;

import com.wagerworks.framework.util.exception.ExceptionWrapper;

/**
 * Exception for the data grid. This extends the base ExceptionWrapper class.
 * 
 * 
 */

public class DataGridException extends ExceptionWrapper
{
	private static final long serialVersionUID = 1L;

	public DataGridException()
	{
		super();
	}

	public DataGridException(String message)
	{
		super(message);
	}

	/**
	 * Wraps an underlying grid failure. DataGridManager passes it on as the cause of a
	 * SystemRtException.
	 */
	public DataGridException(Throwable cause)
	{
		super(cause);
	}

	public DataGridException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
