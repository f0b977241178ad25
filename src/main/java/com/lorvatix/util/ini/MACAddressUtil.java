package com.lorvatix.util.ini;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Reads the MAC address of this machine's first network interface that has one and is not a
 * loopback, as twelve upper-case hex digits in pairs joined by "-", e.g. "00-1A-2B-3C-4D-5E".
 */
public class MACAddressUtil
{
	public static String getMacAddress() throws IOException
	{
		Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces != null && interfaces.hasMoreElements())
		{
			NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
			if (ni.isLoopback())
			{
				continue;
			}
			byte[] mac = ni.getHardwareAddress();
			if (mac == null || mac.length == 0)
			{
				continue;
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mac.length; i++)
			{
				if (i > 0)
				{
					sb.append("-");
				}
				sb.append(String.format("%02X", mac[i] & 0xFF));
			}
			return sb.toString();
		}
		throw new IOException("no network interface with a MAC address");
	}
}
