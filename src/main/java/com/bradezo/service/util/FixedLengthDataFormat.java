/*
 * Builds a JSON array that describes the fields of a fixed-length record. Each addItem call checks
 * its arguments and appends one object holding location, length, label and format. getFormat
 * returns the array as JSON text. getStringyfyFormat returns the same text with JSON escaping
 * applied, so it can sit inside another quoted JSON string.
 */
package com.bradezo.service.util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 고정길이 데이터의 상세 정보를 기술하기 위해 JSON 기반 샘플
 */
public class FixedLengthDataFormat
{
	private static final String KEY_LOCATION = "location"; 
	private static final String KEY_LENGTH = "length";
	private static final String KEY_LABEL = "label";
	private static final String KEY_FORMAT = "format";
	
	private JSONArray jsonArray = null;
	
	public FixedLengthDataFormat()
	{	
		jsonArray = new JSONArray();
	}
		
	public void addItem(int location,int length,String label,String format)
	{
		// Zero is accepted for both location and length; only negative values are rejected.
		if(location < 0)
			throw new IllegalStateException("location cannot be negative.");
		
		if(length < 0)
			throw new IllegalStateException("length cannot be negative.");
		
		if(isEmpty(label))
			throw new IllegalStateException("label is empty.");
		
		if(isEmpty(format))
			throw new IllegalStateException("format is empty.");
		
		Map<String,Object> map = new LinkedHashMap<String,Object>();
		map.put(KEY_LOCATION,location);
		map.put(KEY_LENGTH,length);
		map.put(KEY_LABEL,label);
		map.put(KEY_FORMAT,format);
		
		JSONObject jsonObj = new JSONObject(map);
	
		jsonArray.add(jsonObj);
	}

	/**
	 * Null and zero-length strings count as empty; a string of only spaces passes the check.
	 */
	private static boolean isEmpty(String str)
	{
		if(str == null || str.getBytes().length == 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * JSON 문자열을 이스케이프하여 리턴
	 */
	public String getStringyfyFormat()
	{
		// Escaping turns each double quote into a backslash-quote pair, so the array text can be
		// placed inside a JSON string literal.
		return JSONObject.escape(jsonArray.toJSONString());
	}
	
	public String getFormat()
	{
		return jsonArray.toJSONString();
	}
	
	
	
}
