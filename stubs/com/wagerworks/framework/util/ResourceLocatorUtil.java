// Stand-in for the outside framework's resource locator, with only the member this library calls.
package com.wagerworks.framework.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceLocatorUtil
{
	/**
	 * The file path of the named class path resource, or null where there is none.
	 */
	public static String getResourcePath(String name)
	{
		URL url = ResourceLocatorUtil.class.getClassLoader().getResource(name);
		try
		{
			return url == null ? null : new File(url.toURI()).getPath();
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

}
