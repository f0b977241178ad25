/*
 * Keeps a profile in memory as a map of section names to key-value maps. It is filled by load,
 * from a file or stream through INIFileLoader, or by storeValue, and written back in INI form.
 * getValue strips ">" characters from the stored text, while writeToFile and writeToOutputStream
 * emit stored values unchanged. Section and key order follows HashMap iteration.
 */
package com.lorvatix.util.ini;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

public class ProFile
{
	private HashMap content = null;

	private INIFileLoader loader = null;

	public ProFile()
	{
		content = new HashMap();
	}

	/**
	 * Removes every ">" and trims the result, e.g. " a>b> " becomes "ab".
	 */
	private String convert(String str)
	{

		StringBuffer strb = new StringBuffer();
		String strBak = str;
		while (true)
		{
			int position = strBak.indexOf(">");
			if (position == -1)
			{
				break;
			}
			else
			{
				String temp = strBak.substring(0, position);
				strb.append(temp);
				strBak = strBak.substring(position + 1);
			}
		}
		return strb.append(strBak).toString().trim();
	}

	/**
	 * Returns null rather than an empty array when there are no elements, so getSections and
	 * getKeys yield null for an empty profile or section.
	 */
	private String[] convertObj(Object[] o)
	{
		if (o.length != 0)
		{
			String[] temp = new String[o.length];
			for (int i = 0; i < temp.length; i++)
			{
				temp[i] = o[i].toString();
			}
			return temp;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Builds a small sample profile, prints the first byte of "\n" (10), and writes to a fixed
	 * path, ignoring any write failure.
	 */
	public static void main(String[] args)
	{
		ProFile pf = new ProFile();
		pf
				.storeValue(
						"Student Name",
						"001",
						"Zhangsandfgsdfgsdfgdsfgdsfgdfsgsdfgsdfgsdfgsdgasdfasdfasdfasdddddddddddddddddddfffffffffffffffffffaweeeeeeeeeeeeeeeeeeefffffffffffffffffffasdf");
		pf.storeValue("Student Name", "002", "Wangwu");
		pf.storeValue("Student Age", "zhangsan", "23");
		pf.storeValue("Student Age", "sunqi", "23");
		System.out.println("\n".getBytes()[0]);
		try
		{
			pf.writeToFile("c:/111.ini");
		}
		catch (Exception e)
		{

		}
	}

	public void clear()
	{
		// Drops every stored section and key, and replaces the loader.
		content = new HashMap();
		loader = new INIFileLoader();
	}

	public void createSection(String sectionName)
	{
		// Replaces any existing map under the same name, discarding its keys.
		content.put(sectionName, new HashMap());
	}

	public String[] getKeys(String sectionName)
	{
		if (!isExistsSection(sectionName))
		{
			return null;
		}
		else
		{
			Object[] o = ((HashMap) content.get(sectionName)).keySet().toArray();
			return convertObj(o);
		}
	}

	public String[] getSections()
	{
		Object[] o = content.keySet().toArray();
		return convertObj(o);
	}

	public String getValue(String sectionName, String key)
	{
		// Null when the section or key is absent; otherwise the stored value passed through
		// convert.
		if (!isExistsKey(sectionName, key))
		{
			return null;
		}
		else
		{
			String temp = (String) ((HashMap) content.get(sectionName)).get(key);
			return convert(temp);
		}
	}

	public boolean isExistsKey(String sectionName, String key)
	{
		if (!isExistsSection(sectionName))
		{
			return false;
		}
		else
		{
			return ((HashMap) content.get(sectionName)).containsKey(key);
		}
	}

	public boolean isExistsSection(String sectionName)
	{
		return content.containsKey(sectionName);
	}

	public void load(InputStream io)
	{

		loader = new INIFileLoader();
		try
		{
			// If the loader throws an Exception it is printed and content keeps its previous map.
			content = loader.loadIniFromStream(io);

		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	public void load(String file_path)
	{

		File file = new File(file_path);
		// A missing file is first created empty, so loading it leaves an empty profile; creation
		// errors are printed and loading still proceeds.
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}
		}
		loader = new INIFileLoader();
		try
		{
			content = loader.loadIniFromFile(file);

		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	public void storeValue(String sectionName, String key, String value)
	{
		// Adds to an existing section or creates it, overwriting any earlier value for the key.
		if (isExistsSection(sectionName))
		{
			if (isExistsKey(sectionName, key))
			{
				((HashMap) content.get(sectionName)).remove(key);
			}
			((HashMap) content.get(sectionName)).put(key, value);
		}
		else
		{
			createSection(sectionName);
			((HashMap) content.get(sectionName)).put(key, value);
		}
	}

	public void writeToFile(String filePath) throws IOException
	{
		// FileWriter truncates an existing file and writes in the platform default charset.
		FileWriter fw = new FileWriter(filePath);
		String[] sections = getSections();
		// Order follows HashMap iteration, not insertion order; lines end in CRLF and each section
		// is followed by a blank line. A profile without sections (sections null) writes nothing.
		for (int i = 0; sections != null && i < sections.length; i++)
		{
			fw.write("[" + sections[i] + "]");
			fw.write("\r\n");
			String[] keys = getKeys(sections[i]);
			if (keys != null)
			{
				for (int j = 0; j < keys.length; j++)
				{
					fw.write(keys[j]
							+ "="
							+ ((HashMap) content.get(sections[i])).get(keys[j]));
					fw.write("\r\n");
				}
			}
			fw.write("\r\n");
		}
		fw.close();
	}
	/**
	 * 写到一个输出流中
	 * @param io
	 */
	public void writeToOutputStream(OutputStream io)
	{
		// Uses the same format as writeToFile; closing the PrintWriter at the end also closes the
		// given stream.
		PrintWriter pw = new PrintWriter(io);
		String[] sections = getSections();
		for (int i = 0; sections != null && i < sections.length; i++)
		{
			pw.write("[" + sections[i] + "]");
			pw.write("\r\n");
			String[] keys = getKeys(sections[i]);
			if (keys != null)
			{
				for (int j = 0; j < keys.length; j++)
				{
					pw.write(keys[j]
							+ "="
							+ ((HashMap) content.get(sections[i])).get(keys[j]));
					pw.write("\r\n");
				}
			}
			pw.write("\r\n");
		}
		pw.close();
	}
}
