package com.torrazo.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AltFile
{
	/**
	 * Writes the text to the file; false when it cannot.
	 */
	public static boolean writeFile(String path, String text)
	{
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isExistingFile(String path)
	{
		return new File(path).isFile();
	}

	/**
	 * Makes the folder that the file at the path goes in.
	 */
	public static boolean ensureDirectory(String path)
	{
		File parent = new File(path).getAbsoluteFile().getParentFile();
		return parent.isDirectory() || parent.mkdirs();
	}

	/**
	 * "/cygdrive/c/tmp" becomes "c:/tmp"; any other path stays as it is.
	 */
	public static String uncygwinPath(String path)
	{
		if (path.startsWith("/cygdrive/") && path.length() > 10)
			return path.charAt(10) + ":" + (path.length() > 11 ? path.substring(11) : "/");
		return path;
	}
}
