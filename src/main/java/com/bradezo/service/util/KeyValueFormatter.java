/*
 * Collects key/value pairs, each optionally with a per-key format, and renders them as URL-encoded
 * strings joined by "&". Every add call stores a key/value pair, but only the three-argument add
 * also stores a key/format pair, so the two lists can differ in length. All getters and toString
 * go through getString, which picks the list by type and encodes each key and value with
 * URLEncoder.
 */
package com.bradezo.service.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class KeyValueFormatter
{
	/**
	 * Pairs are rendered in the order the add calls were made; duplicate keys are kept and all
	 * appear in the output.
	 */
	private Vector<KeyValuePair> keyValuePairList;
	private Vector<KeyValuePair> keyFormatPairList;
	private static final String KEY_VALUE_PAIR_DELIMITER = "&";
	private static final int TYPE_KEY_VALUE = 1;
	private static final int TYPE_KEY_FORMAT = 2;

	public KeyValueFormatter()
	{
		keyValuePairList = new Vector<KeyValuePair>();
		keyFormatPairList = new Vector<KeyValuePair>();
	}

	/**
	 * key-value 쌍을 추가한다.
	 * 
	 * @param key
	 *            key 데이터
	 * @param value
	 *            value 데이터
	 */
	public void add(String key, String value)
	{
		keyValuePairList.add(new KeyValuePair(key, value));
	}
	
	public void add(String key, String value, String format)
	{
		keyValuePairList.add(new KeyValuePair(key, value));
		keyFormatPairList.add(new KeyValuePair(key, format));
	}

	/**
	 * URL 인코딩된 key-format 문자열. (key=format&key=format)
	 */
	public String getKeyFormatString()
	{
		return getString(TYPE_KEY_FORMAT, null);
	}

	/**
	 * URL 인코딩된 key-format 문자열. (key=format&key=format)
	 */
	public String getKeyFormatString(String encoding)
	{
		return getString(TYPE_KEY_FORMAT, encoding);
	}

	/**
	 * URL 인코딩된 key-value 문자열. (key=value&key=value)
	 */
	public String getKeyValueString()
	{
		return getString(TYPE_KEY_VALUE, null);
	}
	
	/**
	 * URL 인코딩된 key-value 문자열. (key=value&key=value)
	 */
	public String getKeyValueString(String encoding)
	{
		return getString(TYPE_KEY_VALUE, encoding);
	}

	private String getString(int type, String encoding)
	{
		Vector<KeyValuePair> pairList = null;
		String format = "";
		String _encoding = null;

		// A null encoding falls back to UTF-8.
		if (encoding == null)
		{
			_encoding = "UTF-8";
		}
		else
		{
			_encoding = encoding;
		}

		if (type == TYPE_KEY_VALUE)
		{
			pairList = keyValuePairList;
		}
		else if (type == TYPE_KEY_FORMAT)
		{
			pairList = keyFormatPairList;
		}

		// An empty list throws instead of returning an empty string. getKeyFormatString therefore
		// throws when only the two-argument add was ever used.
		if (pairList.size() == 0)
		{
			throw new RuntimeException("key-value pairs do not exist.");
		}

		// For example, pairs (a b, 1) and (c, x&y) give a+b=1&c=x%26y, because URLEncoder turns a
		// space into + and & into %26, so delimiters inside the data cannot split a pair.
		for (KeyValuePair keyValuePair : pairList)
		{
			if (format.length() > 0)
			{
				format += KEY_VALUE_PAIR_DELIMITER;
			}
			try
			{
				format += URLEncoder.encode(keyValuePair.getKey(), _encoding) + "=" + URLEncoder.encode(keyValuePair.getValue(), _encoding);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				// An unknown encoding name is rethrown as an unchecked exception, so callers need
				// no throws clause.
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		return format;
	}
	
	/**
	 * Gives the key-value string in UTF-8, and throws like getString when no pairs were added.
	 */
	@Override
	public String toString()
	{
		return getString(TYPE_KEY_VALUE, null);
	}
	
	public String toString(String encoding)
	{
		return getString(TYPE_KEY_VALUE, encoding);
	}
}
