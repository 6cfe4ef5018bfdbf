// Stand-in for the outside framework's logging facade: hands messages on to java.util.logging.
package com.wagerworks.framework.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFacade
{
	public static void logTrace(Class<?> cls, String message)
	{
		Logger.getLogger(cls.getName()).finest(message);
	}

	public static void logError(Class<?> cls, String message, Object[] params)
	{
		Logger.getLogger(cls.getName()).log(Level.SEVERE, message + Arrays.toString(params));
	}

}
