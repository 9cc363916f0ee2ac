/*
 * Holds an HTTP request's URL, query parameters, headers and typed body, made through a Lombok
 * builder or changed through setters. Basic and Bearer Authorization values can be added on the
 * builder before build or on the instance afterward, and both paths use one Basic encoding helper.
 * The builder's query method turns any bean into string query parameters through org.json.
 */
package com.bradezo.crypto.ocsp.transport.openapi;

import com.bradezo.util.Base64;
import com.bradezo.util.HttpUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;

import org.json.JSONObject;

@AllArgsConstructor (access = AccessLevel.PUBLIC)
@Getter
@Setter
@NoArgsConstructor
@Builder
public class HttpRequest <T> {
    private String url;
    private Map<String, String> query;
    // Lombok adds a one-entry header(key, value) adder for this field; a map built this way is
    // unmodifiable and never null, even when no header was added.
    @Singular("header")
    private Map<String, String> header;
    private T body;

    public void setBasicAuth(String id, String password) {
        // The null check covers instances made with the no-arg constructor or whose header was set
        // to null.
        if (this.header == null) {
            this.header = new LinkedHashMap<String,String>();
        }

        // put replaces any earlier Authorization entry, so the last auth setter called wins.
        this.header.put(HttpUtil.HEADER_NAME_AUTHORIZATION, createBasicAuth(id, password));
    }

    public void setBearerAuth(String token) {
        if (this.header == null) {
            this.header = new LinkedHashMap<String,String>();
        }
        this.header.put(HttpUtil.HEADER_NAME_AUTHORIZATION, "Bearer "+token);
    }

    // For id "a" and password "b" the joined text is "a:b", whose bytes (platform default charset)
    // are encoded after the "Basic " prefix.
    private static String createBasicAuth(String id, String password) {
        String auth = id+":"+password;
        return "Basic " + Base64.encode(auth.getBytes());
    }
    
    public static class HttpRequestBuilder<T> {

        @SuppressWarnings("unchecked")
        public HttpRequestBuilder<T> headerBearerAuth(String token) {
            // If both auth methods are called on one builder, the later value is the one kept in
            // the built map.
            this.header(HttpUtil.HEADER_NAME_AUTHORIZATION,"Bearer "+token);
            return this;
        }

        @SuppressWarnings("unchecked")
        public HttpRequestBuilder<T> headerBasicAUth(String id, String password) {
            this.header(HttpUtil.HEADER_NAME_AUTHORIZATION,createBasicAuth(id, password));
            return this;
        }

        @SuppressWarnings("unchecked")
        public HttpRequestBuilder<T> query(Object reqParamObj) {
            Map<String,String> queryParamMap = new HashMap<>();
            
            // JSONObject reads the bean's public getters and skips null results; each remaining
            // value's toString is stored, so a getter getId() returning 5 gives "id" → "5".
            JSONObject jsonObj = new JSONObject(reqParamObj);
            Map<String,Object> jsonObjMap = jsonObj.toMap();
            for (Entry<String,Object> entry:jsonObjMap.entrySet()) {
                queryParamMap.put(entry.getKey(), entry.getValue().toString());
            }
            // The whole query map is replaced rather than merged, and HashMap keeps no parameter
            // order.
            this.query = queryParamMap;
            return this;
        }
    }
}
