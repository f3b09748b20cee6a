package com.torrazo.utilities;

public class AltString
{
	public static String quote(String s)
	{
		return "\"" + s + "\"";
	}

	/**
	 * A decimal number; 0 for anything else, the empty string included.
	 */
	public static int stringToInt(String s)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
