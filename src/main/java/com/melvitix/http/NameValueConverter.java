package com.melvitix.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Turns the request parameters into the name/value pairs of a form body or a query string.
 */
final class NameValueConverter
{
	static ArrayList toNameValuePairs(Map params)
	{
		ArrayList pairs = new ArrayList();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			pairs.add(new BasicNameValuePair(String.valueOf(entry.getKey()), value == null ? null : value.toString()));
		}
		return pairs;
	}
}
