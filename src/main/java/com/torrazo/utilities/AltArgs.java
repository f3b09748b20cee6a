package com.torrazo.utilities;

import java.util.Vector;

/**
 * The switches of a command line: "--name=value" and "-name=value" give name and value, a bare
 * "--flag" or "-flag" gives the value "_". Arguments that do not start with '-' are not switches.
 */
public class AltArgs
{
	private Vector names = new Vector();
	private Vector values = new Vector();

	public AltArgs(String[] args)
	{
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (!arg.startsWith("-") || arg.length() < 2)
				continue;
			arg = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
			int equals = arg.indexOf('=');
			names.add(equals < 0 ? arg : arg.substring(0, equals));
			values.add(equals < 0 ? "_" : arg.substring(equals + 1));
		}
	}

	public int getSwitchCount()
	{
		return names.size();
	}

	public String getSwitchName(int index)
	{
		return (String) names.elementAt(index);
	}

	public String getSwitchValue(int index)
	{
		return (String) values.elementAt(index);
	}
}
