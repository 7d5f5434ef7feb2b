package io.selnolor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A simple msgpack HTTP request with connect/read timeouts.
 */
public class HTTPRequest {
	private static final String CONTENT_TYPE = "application/x-msgpack";

	private URL url;
	private Proxy proxy = Proxy.NO_PROXY;
	private SSLSocketFactory sslSocketFactory;
	private int timeout;
	private Map<String, String> queryParams = new HashMap<String, String>();
	private byte[] body;

	public HTTPRequest(URL url) {
		if (url == null) {
			throw new NullPointerException("URL is required");
		}
		this.url = url;
	}

	/**
	 * Get the number of seconds to wait for connecting and reading.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Set the number of seconds to wait for connecting and reading.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Get the proxy to use when making the request.
	 */
	public Proxy getProxy() {
		return proxy;
	}

	/**
	 * Set the proxy to use when making the request.
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Set the SSL details to use when connecting to HTTPS URLs.
	 */
	public void setSSLSocketFactory(SSLSocketFactory factory) {
		sslSocketFactory = factory;
	}

	/**
	 * Add a query parameter
	 */
	public void addQueryParam(String name, String value) {
		queryParams.put(name, value);
	}

	/**
	 * Set a body for the request. If defined, it is sent gzip-compressed.
	 */
	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Send the request and unserialize the response as msgpack
	 *
	 * If no responseType is provided, the msgpack is unpacked with the default
	 * unpacking. If one is passed, the body is converted to that type.
	 *
	 * Note that this is NOT thread-safe.
	 */
	public <T> T send(String method, Class<T> responseType) throws IOException {
		// Any query already in the base URL is replaced. With no params the URL ends in a bare
		// "?". For example, path "/api" with {a: "b c"} gives "/api?a=b+c".
		URL url = new URL(this.url, this.url.getPath() + "?" + buildQuery(queryParams));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", CONTENT_TYPE);
		// timeout is in seconds and these take milliseconds; 0 means wait without limit.
		connection.setConnectTimeout(timeout * 1000);
		connection.setReadTimeout(timeout * 1000);
		// The custom factory applies only to HTTPS connections; plain HTTP ignores it.
		if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
			HttpsURLConnection safeConnection = (HttpsURLConnection) connection;
			safeConnection.setSSLSocketFactory(sslSocketFactory);
		}
		if (body != null) {
			connection.setRequestProperty("Content-Type", CONTENT_TYPE);
			byte[] gzipped = gzip(body);
			connection.setRequestProperty("Content-Length", Integer.toString(gzipped.length));
			connection.setRequestProperty("Content-Encoding", "gzip");
			connection.setDoOutput(true);
			// getOutputStream() opens the connection itself, so the later connect() has no effect
			// when a body is sent.
			connection.getOutputStream().write(gzipped);
		}

		connection.connect();
		// Any status outside 2xx throws before the response body is read.
		if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
			throw new HTTPException(connection.getResponseCode());
		}

		InputStream in = connection.getInputStream();
		try {
			if (responseType != null) {
				return Util.unpack(in, responseType);
			} else {
				return Util.unpack(in);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Send the request and unserialize the response as msgpack
	 * using the default unpacking.
	 */
	public <T> T send(String method) throws IOException {
		return send(method, null);
	}

	/**
	 * Parameters come out in HashMap order, which is unspecified. A null value encodes as empty,
	 * giving "name=".
	 */
	private String buildQuery(Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (!first) {
				builder.append("&");
			}
			first = false;
			builder.append(encodeParam(e.getKey()));
			builder.append("=");
			builder.append(encodeParam(e.getValue()));
		}
		return builder.toString();
	}

	private String encodeParam(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private byte[] gzip(byte[] input) throws IOException {
		GZIPOutputStream gzipOutput = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			gzipOutput = new GZIPOutputStream(byteStream);
			gzipOutput.write(input);
			gzipOutput.flush();
			// close() writes the gzip trailer, so it must run before toByteArray(). Nulling the
			// reference means finally closes the stream only when writing failed.
			gzipOutput.close();
			gzipOutput = null;
			return byteStream.toByteArray();
		} finally {
			if (gzipOutput != null) {
				gzipOutput.close();
			}
		}
	}
}
