package com.bradezo.service.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DelfinoClient;

public class UrlHandlerSCTest {

	private static DelfinoClient client;

	@BeforeClass
	public static void clientKey() throws Exception {
		client = new DelfinoClient();
		// A static field, so every UrlHandlerSC in the JVM uses this client's key from here on.
		UrlHandlerSC.publicKey = client.keyPair.getPublic();
	}

	private static JSONObject parse(String json) throws Exception {
		return (JSONObject) new JSONParser().parse(json);
	}

	private static JSONObject request(String init, JSONObject cdata, String data) throws Exception {
		JSONObject request = new JSONObject();
		// The session id is read from the data object of the init answer.
		request.put("sid", ((JSONObject) parse(init).get("data")).get("sid"));
		request.put("cdata", cdata);
		request.put("data", data);
		return request;
	}

	@Test
	public void jsonMessageRoundTrips() throws Exception {
		UrlHandlerSC server = new UrlHandlerSC();
		String init = server.init();
		String message = "{\"name\":\"홍길동\",\"amount\":1000}";
		JSONObject sent = parse(server.encrypt(request(init, client.exchange(init), message).toJSONString()));
		assertEquals(message, client.decrypt((String) ((JSONObject) sent.get("data")).get("data")));

		JSONObject reply = new JSONObject();
		reply.put("data", client.encrypt("{\"result\":\"ok\"}".getBytes("UTF-8")));
		JSONObject received = parse(server.decrypt(reply.toJSONString()));
		assertEquals("{\"result\":\"ok\"}", ((JSONObject) received.get("data")).get("data"));
	}

	@Test
	public void keyExchangeOfAnotherSessionIsRefused() throws Exception {
		UrlHandlerSC first = new UrlHandlerSC(), second = new UrlHandlerSC();
		JSONObject cdata = client.exchange(first.init());
		String init = second.init();
		// The cdata comes from the first handler's init but the sid from the second, so the second
		// handler answers with an error instead of data.
		assertNotNull(parse(second.encrypt(request(init, cdata, "x").toJSONString())).get("error"));

		JSONObject wrongSid = request(init, client.exchange(init), "x");
		wrongSid.put("sid", "00");
		// json-simple parses JSON integers as Long, so the expected code is 12L.
		assertEquals(12L, ((JSONObject) parse(second.encrypt(wrongSid.toJSONString())).get("error")).get("code"));
	}
}
