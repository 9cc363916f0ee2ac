/*
 * Lombok-generated holder for an HTTP response's status code, headers, content MIME type, charset
 * and typed body, made through a builder, constructors or setters.
 */
package com.bradezo.crypto.ocsp.transport.openapi;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor (access = AccessLevel.PUBLIC)
@NoArgsConstructor
@Getter
@Setter
@ToString
@Builder
public class HttpResponse <T>{
	private int statusCode;
	private Map<String, String> header;
	private String contentMimeType;
	private String contentCharset;
	private T body;
}
