/*
 * Checks whether an OCSP responder is reachable by sending a fixed, pre-encoded OCSP request and
 * waiting for a reply. The caller picks an Apache HttpClient transport or a plain HTTP one.
 * Transport failures are turned into SocketTimeoutException or UnknownHostException where their
 * cause allows, so callers can tell timeouts and unknown hosts apart from other errors. The sample
 * request bytes are decoded once and shared by every call.
 */
package com.bradezo.crypto.ocsp.util;

import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import com.bradezo.crypto.ocsp.transport.ApacheHttpOcspTransport;
import com.bradezo.crypto.ocsp.transport.HttpOcspTransport;
import com.bradezo.crypto.ocsp.transport.OcspTransport;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import com.bradezo.util.Base64;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;

public class OcspAliveChecker {
	private static final String B64_OCSP_REQ_SAMPLE ="MIIHljCB+6FypHAwbjELMAkGA1UEBhMCa3IxEDAOBgNVBAoMB3llc3NpZ24xDzANBgNVBAsMBnNlcnZlcjEQMA4GA1UECwwHeWVzc2lnbjEQMA4GA1UECwwHd2l6dmVyYTEYMBYGA1UEAwwPZGV2LndpenZlcmEuY29tMEAwPjA8MAkGBSsOAwIaBQAEFNJyZSTB9mtti9GyeLPMtuxMrCePBBRmNezo/f7buCpiqQKx5tyHXNz5wwIDRD6UokMwQTAjBgkrBgEFBQcwAQIEFgQUd2kNiwYhZ9l3UyFntADoTK7SI0gwGgYJKwYBBQUHMAEEBA0wCwYJKwYBBQUHMAEBoIIGlDCCBpAwDQYJKoZIhvcNAQELBQADggEBAIorXIwrBrUSgJ9xn7n/AHHtwDYUozOGab4HJsnKhajR4xSUbkvgPm8HM9BwbjgKYL08IFZLpqEQv8JIzxC0Dk8Xbns54GNcka7El/m5MhPEy6zKz+8K1GTjGTKeDB9G/PzhglwLSAzx/s60oUDE8OGvpn50WI1PNSzhxLUrUrgrjOwVb1qUnmN6jJse3ZZnAUZsSPvidjUVXzzz90agDstLepXqgWLp19pIsWDnNX3w4dE302jkIjY0gTJvfop8atuy4UMEXUdou+W6fMOuDAudh0Pd7T7zFlmocP2pAveIFw+1dpdSal9TBffLK9fhgxJu8bbmxkTJiQL7gVhMjNCgggV4MIIFdDCCBXAwggRYoAMCAQICA0AAvjANBgkqhkiG9w0BAQsFADBXMQswCQYDVQQGEwJrcjEQMA4GA1UECgwHeWVzc2lnbjEVMBMGA1UECwwMQWNjcmVkaXRlZENBMR8wHQYDVQQDDBZ5ZXNzaWduQ0EtVGVzdCBDbGFzcyAyMB4XDTE1MTExMjE1MDAwMFoXDTE3MTExMzE0NTk1OVowbjELMAkGA1UEBhMCa3IxEDAOBgNVBAoMB3llc3NpZ24xDzANBgNVBAsMBnNlcnZlcjEQMA4GA1UECwwHeWVzc2lnbjEQMA4GA1UECwwHd2l6dmVyYTEYMBYGA1UEAwwPZGV2LndpenZlcmEuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApnG9JMwc7JUltnh3yxE5Ts4xob/UVwi6uvGua1rvwUmtK0WoyqOG2b3cTKQAoIOsGIulyS5hwwN0U38c4KKXivanXQaPYSQeVDnPx89iBIxOs6T2cmOFukwOa9NOw/8T9bH39icjpfTk9QIwpx43f5eYHkbUUq8Xhv+E8Ik1hSN1Bp8WfO0QE4oUb2Zr5dfgEhPQSo7alg3HkwbTe4ihxov6gBBc4ndlCmhSH37qvZSuuSPlrKPa4Vj5beT8LNQfkpLqQ/sMQqsJcV/t8L4+WZP8u3sIQpwbQMwIJCzS1N45QYUKSCIkbnc7g8Z8Kdkmc4I1ZNTiQY01Wf+Top7AbQIDAQABo4ICLDCCAigwgZMGA1UdIwSBizCBiIAUFI+gSgul8+b3zCZGsZDSXYCc0vShbaRrMGkxCzAJBgNVBAYTAktSMQ0wCwYDVQQKDARLSVNBMS4wLAYDVQQLDCVLb3JlYSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBDZW50cmFsMRswGQYDVQQDDBJLaXNhIFRlc3QgUm9vdENBIDWCASUwHQYDVR0OBBYEFJKrJp0nq6GLL6K/0/Lpiy3/tVnaMA4GA1UdDwEB/wQEAwIGwDB+BgNVHSABAf8EdDByMHAGCSqDGoyaRQEBAzBjMDAGCCsGAQUFBwICMCQeIsd0ACDHeMmdwRyylAAgwtzV2MapACDHeMmdwRzHhbLIsuQwLwYIKwYBBQUHAgEWI2h0dHA6Ly9zbm9vcHkueWVzc2lnbi5vci5rci9jcHMuaHRtMCsGA1UdEQQkMCKgIAYJKoMajJpECgEBoBMwEQwPZGV2LndpenZlcmEuY29tMHYGA1UdHwRvMG0wa6BpoGeGZWxkYXA6Ly9zbm9vcHkueWVzc2lnbi5vci5rcjo2MDIwL291PWRwMTZwMTIxLG91PUFjY3JlZGl0ZWRDQSxvPXllc3NpZ24sYz1rcj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0MDwGCCsGAQUFBwEBBDAwLjAsBggrBgEFBQcwAYYgaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmtyOjQ2MTIwDQYJKoZIhvcNAQELBQADggEBADZJw+5rumrxX5wBAXkWEpR2juOxjVVmkcXAhrxlYuMYLTn52uO9uwViyZfv5zoSPzdbctQFRmlgnW9ZWMLx3pxICVm8klBbiEvDKNmlSP0yVak0B8SjjXOqaOFMkqw83Lpvb0QbsNB/by30lgT+iHDtYSF6oUMwWUGWwo4FLFOJu+3Qu/GpKXlLgBUwTw7EgW2m4NVsr7ZhTzMzSVX8t3u0hwZarcvzFzqrTCrK/7H0Hin42TLuzHf5oFRYb6PifuUc6O3MQpCsve0jkqKNAAFlbxJtT+yA0XmvRD9LKcbhxJDpFeKHBpbdH0L2H0igtOTkUmzOuBuSKBDtD5kaeyQ=";
	/**
	 * Decoded once when the class loads; each check parses a new OCSPReq from these same bytes.
	 */
	private static byte[] OCSP_REQ_DATA = Base64.decode(B64_OCSP_REQ_SAMPLE);

	/**
	 * 샘플 OCSP 요청을 보내 OCSP 서버가 응답하는지 확인 (프록시 없음)
	 * @param ocspServerUrl
	 * @param connectionTimeout
	 * @param readTimeout
	 * @param useApacheHttp Apache HttpClient 기반 전송 사용 여부
	 * @return 응답을 받으면 true
	 */
	@SuppressWarnings("resource")
	public static final boolean checkAlive(String ocspServerUrl, int connectionTimeout, int readTimeout, boolean useApacheHttp) throws UnknownServiceException, SocketTimeoutException, UnknownHostException, OcspTransportException {
		// Passes an empty proxy host and port 0 on to the full overload.
		return checkAlive(ocspServerUrl,connectionTimeout,readTimeout,"",0,useApacheHttp);
	}

	public static final boolean checkAlive(String ocspServerUrl, int connectionTimeout, int readTimeout, String proxyHost, int proxyPort, boolean useApacheHttp) throws UnknownServiceException, SocketTimeoutException, UnknownHostException, OcspTransportException {
		OCSPReq ocspReq = null;
		OCSPResp ocspResp = null;

		try {
			ocspReq = new OCSPReq(OCSP_REQ_DATA);
		} catch (IOException e) {
		    // The request bytes are a fixed constant, so a parse failure is turned into an
		    // unchecked exception instead of being added to the checked exceptions callers must
		    // handle.
		    throw new IllegalStateException("error occured while generating ocsp request message.",e);
		}

		OcspTransport ocspTransport;
		if (useApacheHttp) {
		    ocspTransport = new ApacheHttpOcspTransport();
		} else {
		    ocspTransport = new HttpOcspTransport();
		}

		try {
            // The cast assumes the transport returns an OCSPResp for an OCSPReq; connection and
            // read timeouts and proxy settings are passed on unchanged.
            ocspResp = (OCSPResp) ocspTransport.transportOcspRequest(ocspReq, ocspServerUrl, connectionTimeout, readTimeout, proxyHost, proxyPort);
        } catch (OcspTransportException e) {
            if (useApacheHttp) {
                // On the Apache path a connect timeout becomes a new SocketTimeoutException that
                // carries only the cause's message, not the cause itself. A read timeout whose
                // cause is SocketTimeoutException is not matched here and leaves as the original
                // OcspTransportException.
                if (e.getCause() instanceof ConnectTimeoutException) {
                    throw new SocketTimeoutException(e.getCause().getMessage());
                } else if (e.getCause() instanceof UnknownHostException) {
                    throw (UnknownHostException) e.getCause();
                } else {
                    throw e;
                }
            } else {
                // On the plain HTTP path the SocketTimeoutException cause is rethrown itself,
                // which covers both connect and read timeouts.
                if (e.getCause() instanceof SocketTimeoutException) {
                    throw (SocketTimeoutException) e.getCause();
                } else if (e.getCause() instanceof UnknownHostException) {
                    throw (UnknownHostException) e.getCause();
                } else {
                    // Any other cause, or none, reaches the caller as the original
                    // OcspTransportException.
                    throw e;
                }
            }
        }
	
		OCSPResponseStatus ocspRspStatus = new OCSPResponseStatus(ocspResp.getStatus());
		ocspRspStatus.getValue().intValue();

		// The result is true whenever a response came back and its status could be read, whatever
		// OCSP status it holds; every failure before this point throws instead of returning false.
		return true;
	}

	private static final String _getNow(){
		// A new SimpleDateFormat is made on each call because that class is not thread-safe; the
		// pattern gives local time to the millisecond, e.g. "2024-01-02 03:04:05.678".
		SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return transFormat.format(new Date());
	}
}
