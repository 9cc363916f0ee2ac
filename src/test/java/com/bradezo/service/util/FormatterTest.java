/*
 * Checks the URL-encoded output of KeyValueFormatter and the JSON item list of
 * FixedLengthDataFormat, including their refusals of an empty formatter and a negative offset.
 */
package com.bradezo.service.util;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class FormatterTest {

	@Test
	public void keyValueFormatterWritesUrlEncodedPairs() {
		KeyValueFormatter formatter = new KeyValueFormatter();
		formatter.add("이름", "홍 길동", "%s");
		formatter.add("amount", "1,000", "%d");
		// Keys and values are URL-encoded in UTF-8: the space becomes '+' and the comma %2C. The
		// "%d" format does not change the value.
		assertEquals("%EC%9D%B4%EB%A6%84=%ED%99%8D+%EA%B8%B8%EB%8F%99&amount=1%2C000", formatter.getKeyValueString());
		// The format strings are encoded too, so "%s" comes out as %25s.
		assertEquals("%EC%9D%B4%EB%A6%84=%25s&amount=%25d", formatter.getKeyFormatString());
	}

	@Test(expected = RuntimeException.class)
	public void keyValueFormatterRefusesNoPairs() {
		// A formatter with no pairs throws instead of returning an empty string.
		new KeyValueFormatter().getKeyValueString();
	}

	@Test
	public void fixedLengthDataFormatWritesJsonItems() throws Exception {
		FixedLengthDataFormat format = new FixedLengthDataFormat();
		format.addItem(0, 10, "계좌번호", "%s");
		JSONArray items = (JSONArray) new JSONParser().parse(format.getFormat());
		JSONObject item = (JSONObject) items.get(0);
		// json-simple parses the length as a Long.
		assertEquals(10L, item.get("length"));
		assertEquals("계좌번호", item.get("label"));
		try {
			format.addItem(-1, 1, "a", "b");
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
