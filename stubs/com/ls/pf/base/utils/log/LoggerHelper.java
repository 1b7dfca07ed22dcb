package com.ls.pf.base.utils.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's logger factory: each ILogger hands on to the java.util.logging logger
 * of the same name.
 */
public class LoggerHelper
{
	public static ILogger getLogger(Class<?> clazz)
	{
		return getLogger(clazz.getName());
	}

	public static ILogger getLogger(String name)
	{
		final Logger logger = Logger.getLogger(name);
		return new ILogger()
		{
			public boolean isInfoEnabled() {
				return logger.isLoggable(Level.INFO);
			}

			public void info(String message) {
				logger.info(message);
			}
		};
	}
}
