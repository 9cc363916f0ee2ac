package com.bradezo.util;

/**
 * String 처리를 위한 Util Class 모음집
 *
 */
public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		// Whitespace-only strings count as non-empty.
		if(str == null || str.length() == 0)
		{
			return true;
		}
		return false;
	}
	
}
