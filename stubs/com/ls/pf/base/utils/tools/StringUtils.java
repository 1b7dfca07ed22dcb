package com.ls.pf.base.utils.tools;

import java.util.HexFormat;

/**
 * Stand-in for the maker's string utilities, with the one member this project calls.
 */
public class StringUtils
{
	/**
	 * Two hex digits a byte, no separators.
	 */
	public static String encodeHex(byte[] bytes)
	{
		return HexFormat.of().formatHex(bytes);
	}
}
