package com.torrazo.utilities;

import java.io.IOException;
import java.io.InputStream;

public class Launcher
{
	/**
	 * Runs the command line, split at white space, and returns what it printed; null when it
	 * cannot run.
	 */
	public static String runCommand(String command)
	{
		try {
			Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
			process.getOutputStream().close();
			InputStream out = process.getInputStream();
			String text = new String(out.readAllBytes());
			process.waitFor();
			return text;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}
}
