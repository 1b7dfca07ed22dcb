package com.ls.pf.base.utils.log;

/**
 * Stand-in for the maker's logger interface, with the members this project calls.
 */
public interface ILogger
{
	boolean isInfoEnabled();

	void info(String message);
}
