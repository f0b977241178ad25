/*
 * Parses INI-style text into a map from each section name to a map of key to value strings.
 * loadIniFromStream reads trimmed, non-blank lines and sorts each one into a section header, a key
 * line or a continuation line. It fills the shared section field and returns it, and every call
 * replaces that field. loadIniFromFile wraps the stream version for a file.
 */
package com.lorvatix.util.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class INIFileLoader
{
	private static final String SPLIT_STR = "=";

	private HashMap section;

	/**
	 * The key is the text before the first "="; lines starting with "->" give null so they are
	 * never taken as keys.
	 */
	private String getKey(String str)
	{
		if ((str == null) || (str.indexOf("->") == 0))
		{
			return null;
		}
		return str.substring(0, str.indexOf("="));
	}

	private String getSection(String str)
	{
		if ((str == null) || (str.indexOf("[") != 0) || (!str.endsWith("]")))
		{
			return null;
		}
		else
		{
			// For "[Main]" the "[]" delimiters leave the single token "Main".
			StringTokenizer st = new StringTokenizer(str, "[]");
			return st.nextToken();
		}
	}

	private String getValue(String str)
	{
		if (str == null)
		{
			return null;
		}
		// The value is everything after the first "=", so "a=b=c" gives key "a" and value "b=c".
		return str.substring(str.indexOf("=") + 1, str.length());
	}

	private boolean isContinueValue(String str)
	{
		return (str.indexOf("->") == 0);
	}

	private boolean isKey(String str)
	{
		return (getKey(str) != null);
	}

	private boolean isSection(String str)
	{
		return (getSection(str) != null);
	}

	private String readLineIgnoreBlank(BufferedReader bis) throws IOException
	{
		String line = null;
		do
		{
			line = bis.readLine();
			if (line == null)
			{
				return null;
			}
		}
		while (line.trim().length() == 0);

		// Returns null only at end of stream; otherwise the line with surrounding whitespace
		// removed.
		return line.trim();
	}

	public HashMap loadIniFromFile(File file) throws IOException
	{
		FileInputStream fis = new FileInputStream(file);
		HashMap ini = loadIniFromStream(fis);
		fis.close();
		return ini;
	}

	public HashMap loadIniFromStream(InputStream io)
	{
		String key = null;
		try
		{
			InputStreamReader isr = new InputStreamReader(io);
			BufferedReader bis = new BufferedReader(isr);
			section = new HashMap();
			String line = readLineIgnoreBlank(bis);
			String curSec = null;
			// An empty or all-blank stream skips parsing and returns an empty map; a first line
			// that is not a section header fails the load.
			if (line != null)
			{
				if (isSection(line))
				{
					while (line != null)
					{
						if (isSection(line))
						{
							curSec = getSection(line);
							// A repeated header replaces that section's map, dropping keys read
							// earlier under it.
							section.put(curSec, new HashMap());
						}
						else if (isKey(line))
						{
							key = getKey(line);
							String value = getValue(line);
							((HashMap) section.get(curSec)).put(key, value);
						}
						else if (isContinueValue(line))
						{
							// Appends the text after "->" to the last key's value: "msg=ab"
							// followed by "->cd" stores "abcd".
							StringBuffer sb = new StringBuffer().append((String) ((HashMap) section
									.get(curSec)).get(key));
							sb.append(line.substring(2, line.length()));
							((HashMap) section.get(curSec)).remove(key);
							((HashMap) section.get(curSec)).put(key, sb.toString());
						}
						else
						{
							throw new Exception("INI file load error.");
						}
						line = readLineIgnoreBlank(bis);
					}
					bis.close();
					isr.close();

				}
				else
				{
					throw new Exception("INI file's format error.");
				}
			}

		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
		return section;
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
