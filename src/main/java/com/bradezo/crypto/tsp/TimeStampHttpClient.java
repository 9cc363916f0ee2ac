package com.bradezo.crypto.tsp;

/**
 * HTTP transport to the TSA. TimeStampManager builds the class named by tsp.http.client.
 */
public interface TimeStampHttpClient {

    void setConnectTimeout(int connectTimeout);

    void setReadTimeout(int readTimeout);

    byte[] post(String url, byte[] body, String authorization) throws TimeStampException;
}
