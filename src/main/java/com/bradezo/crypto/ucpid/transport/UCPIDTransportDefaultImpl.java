/*
 * Sends a request's bytes to a server and returns its reply, either over a direct TCP socket
 * (optionally through a SOCKS proxy) or, when a gateway URL is configured, as a form POST to that
 * HTTP gateway. In socket mode each message is framed as a 4-byte big-endian length followed by
 * the payload, and the reply is read back with the same framing. send() keeps the socket and its
 * streams in instance fields and close() releases them, so transport() calls close() after send()
 * whether send() returns or throws. Failures on either path become a UCPIDException whose code
 * names the step that failed.
 */
package com.bradezo.crypto.ucpid.transport;

import com.bradezo.crypto.ucpid.UCPIDConfig;
import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.response.UCPIDResponse;
import com.bradezo.util.Hex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class UCPIDTransportDefaultImpl implements UCPIDTransport {
	/**
	 * Error names the gateway may put in the "error" field of its JSON error body; gateway() maps
	 * each one to its own UCPIDException code.
	 */
	static final String ERR_UNKNOWN_HOST = "unknown_host";
	static final String ERR_CONNECTION_FAILED = "connection_failed";
	static final String ERR_IO_FAILED = "io_failed";

	/**
	 * Set while send() runs and released by close(); they stay null until send() assigns them.
	 */
	private Socket socket;
	private DataInputStream dis;
	private DataOutputStream dos;

	private UCPIDConfig ucpidConfig;

	public UCPIDTransportDefaultImpl(UCPIDConfig ucpidConfig) {
		this.ucpidConfig = ucpidConfig;
	}

	public byte[] transport(String host, int port, byte[] data)
			throws UCPIDException {
		byte[] receivedData = null;

		try {
			// Send data
			receivedData = send(host, port, data);
		} finally {
			// Close I/O streams
			close();
		}

		return receivedData;
	}

	public UCPIDResponse transportAndConvert(String host, int port, byte[] data)
			throws UCPIDException {
		// Hex dumps of the request and response go to standard output only when the system
		// property ucpid.logging equals "true", ignoring case.
		if ("true".equalsIgnoreCase(System.getProperty("ucpid.logging"))) {
			System.out.println("UCPID request:" + Hex.encode(data));
		}

		byte[] responseData;
		// A non-null gateway URL sends the request over HTTP instead of a direct socket; both
		// paths hand back raw response bytes.
		if (ucpidConfig.getGateway() != null) {
			responseData = gateway(host, port, data);
		} else {
			responseData = transport(host, port, data);
		}

		if ("true".equalsIgnoreCase(System.getProperty("ucpid.logging"))) {
			System.out.println("UCPID response:" + Hex.encode(responseData));
		}

		UCPIDResponse ucpidResponse = UCPIDResponse.getInstance(responseData);
		return ucpidResponse;
	}

	private byte[] gateway(String host, int port, byte[] data)
			throws UCPIDException {
		HttpURLConnection httpUrlConnection = null;
		try {
			httpUrlConnection = openHttpConn(new URL(ucpidConfig.getGateway()));
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);
			// The timeout is configured in seconds: 30 gives 30000 ms for both connecting and
			// reading, and 0 falls back to 60000 ms.
			if (ucpidConfig.getTimeout() != 0) {
				httpUrlConnection.setConnectTimeout(1000
						* ucpidConfig.getTimeout());
				httpUrlConnection.setReadTimeout(1000 * ucpidConfig.getTimeout());
			}else{
				httpUrlConnection.setConnectTimeout(60000);
				httpUrlConnection.setReadTimeout(60000);
			}
			httpUrlConnection.setRequestMethod("POST");

			// The body is form-encoded as host, port and the request as hex text, e.g.
			// host=h&port=9000&data=0a1b, with each value URL-encoded as UTF-8.
			String eData = Hex.encode(data);
			StringBuilder reqData = new StringBuilder();
			reqData.append("host=");
			reqData.append(URLEncoder.encode(host, "UTF-8"));
			reqData.append("&port=");
			reqData.append(URLEncoder.encode(String.valueOf(port), "UTF-8"));
			reqData.append("&data=");
			reqData.append(URLEncoder.encode(eData, "UTF-8"));
			httpUrlConnection.setRequestProperty("Content-Length",
					String.valueOf(reqData.length()));
			OutputStream outputstream = httpUrlConnection.getOutputStream();
			outputstream.write(reqData.toString().getBytes());
			outputstream.flush();
			outputstream.close();

			// A 404 is reported as a missing gateway without reading any body; any other non-200
			// status reads the error stream and tries to classify it.
			if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new UCPIDException(UCPIDException.UCPID_GATEWAY_NOT_FOUND);
				}
				byte[] errRes = read(httpUrlConnection.getErrorStream());
				JSONObject json;
				try {
					json = new JSONObject(new String(errRes));
				} catch (JSONException e) {
					// non-JSON error body: falls through to the unclassified error
					json = new JSONObject();
				}
				// optString returns an empty string for an absent key, so a body without a known
				// error name, or one that is not JSON, reaches the last branch, which carries the
				// raw body text.
				String error = json.optString("error");
				String errorDescription = json.optString("error_description");
				if (ERR_UNKNOWN_HOST.equals(error)) {
					throw new UCPIDException(UCPIDException.UCPID_UNKNOWN_HOST,
							errorDescription);
				} else if (ERR_CONNECTION_FAILED.equals(error)) {
					throw new UCPIDException(UCPIDException.UCPID_CONNECT_TO_RECEIVE,
							errorDescription);
				} else if (ERR_IO_FAILED.equals(error)) {
					throw new UCPIDException(UCPIDException.UCPID_RECEIVE_DATA,
							errorDescription);
				} else {
					throw new UCPIDException(
							UCPIDException.UCPID_GATEWAY_ERROR_RESPONSE, new String(
									errRes));
				}
			}

			// A 200 body holds the response as hex text, which is decoded back to bytes.
			byte[] res = read(httpUrlConnection.getInputStream());

			return Hex.decode(new String(res));
		} catch (IOException e) {
			throw new UCPIDException(
					UCPIDException.UCPID_GATEWAY_IO_FAILED, e.getMessage(), e);
		}
	}

	private HttpURLConnection openHttpConn(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		if (conn instanceof HttpURLConnection)
			return (HttpURLConnection) conn;
		throw new IOException(url.toString() + " is not of protocol HTTP: "
				+ url.getProtocol());
	}

	/**
	 * Reads until end of stream in 2048-byte chunks and closes the stream in every case; an error
	 * while closing is ignored.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int readed = 0;
			byte[] buffer = new byte[2048];
			while ((readed = in.read(buffer)) != -1) {
				bout.write(buffer, 0, readed);
			}
			return bout.toByteArray();
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
	}

	private byte[] send(String host, int port, byte[] data)
			throws UCPIDException {
		SocketAddress remote;
		InputStream in;

		try {
			// create instance for connection
			if(ucpidConfig.getSocksProxyHost()!=null){
				SocketAddress proxyAddress = new InetSocketAddress(ucpidConfig.getSocksProxyHost(), ucpidConfig.getSocksProxyPort());
				Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddress);				
				this.socket = new Socket(proxy);
			}else{
				this.socket = new Socket();
			}

			// Connect to server
			remote = new InetSocketAddress(host, port);
			socket.connect(remote);

			// Read timeout in seconds, as in gateway(): 0 means 60000 ms.
			if (ucpidConfig.getTimeout() != 0) {
				socket.setSoTimeout(1000 * ucpidConfig.getTimeout());
			}else{
				socket.setSoTimeout(60000);
			}

			this.dos = new DataOutputStream(socket.getOutputStream());
			// Frame layout is a 4-byte big-endian length, then the payload; a 300-byte request
			// therefore starts with 00 00 01 2C.
			this.dos.writeInt(data.length);
			this.dos.write(data);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new UCPIDException(UCPIDException.UCPID_UNKNOWN_HOST,
					"server address is unknown.", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UCPIDException(UCPIDException.UCPID_CONNECT_TO_WRITE,
					"error has occured while connecting to send datas.", e);
		}

		// receive
		try {
			in = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UCPIDException(UCPIDException.UCPID_CONNECT_TO_RECEIVE,
					"error has occured while connecting to receive datas.", e);
		}

		try {
			dis = new DataInputStream(in);
			// The reply uses the same framing: readFully blocks until exactly len bytes arrive,
			// and an early end of stream or a timeout raises an IOException.
			int len = dis.readInt();
			byte[] content = new byte[len];
			dis.readFully(content);
			return content;
		} catch (IOException e) {
			e.printStackTrace();
			throw new UCPIDException(UCPIDException.UCPID_RECEIVE_DATA,
					"error has occured while connecting to receive datas.", e);
		}
	}

	/**
	 * Closes the output stream, the input stream and the socket in that order; the first step that
	 * fails throws, and the later steps are skipped.
	 */
	private void close() throws UCPIDException {
		try {
			if (dos != null) {
				dos.close();
			}
		} catch (IOException e) {
			throw new UCPIDException(UCPIDException.UCPID_CLOSE_CONNECTION_SEND,
					"error has occured while closing the connection to send datas.",
					e);
		}

		try {
			if (dis != null) {
				dis.close();
			}
		} catch (IOException e) {
			throw new UCPIDException(UCPIDException.UCPID_CLOSE_CONNECTION_RECEIVE,
					"error has occured while closing the connection to receive datas.",
					e);
		}

		try {
			socket.close();
		} catch (IOException e) {
			throw new UCPIDException(UCPIDException.UCPID_CLOSE_CONNECTION_SOCKET,
					"error has occured while closing the socket connection.", e);
		}
	}
}
