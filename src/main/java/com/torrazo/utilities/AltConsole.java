package com.torrazo.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console output at levels, and the date and time of this run.
 */
public class AltConsole
{
	/**
	 * dprint writes messages at this level and below; 0 keeps it quiet.
	 */
	public static int debugLevel = 0;

	// Taken once, so every caller in one run sees the same value.
	private static final String startTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());

	public static String dateTime()
	{
		return startTime;
	}

	public static void dprint(int level, String message)
	{
		if (level <= debugLevel)
			System.err.println(message);
	}

	public static void lprint(int level, String message)
	{
		System.out.println(message);
	}
}
