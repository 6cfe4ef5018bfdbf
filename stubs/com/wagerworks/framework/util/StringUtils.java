// Stand-in for the outside framework's string helpers, with only the member this library calls.
package com.wagerworks.framework.util;

public class StringUtils
{
	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

}
