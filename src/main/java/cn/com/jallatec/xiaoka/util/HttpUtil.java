/*
 * Both public methods encode the parameters as UTF-8 key=value pairs joined by & and then share
 * request(). POST sends the pairs as a form body, and GET appends them to the address. Only a 200
 * answer yields its body. Any other status or exception is logged and gives null, and an opened
 * connection is disconnected in every case.
 */
package cn.com.jallatec.xiaoka.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP for the app's requests: a form POST or a GET with query parameters. The answer's
 * body comes back as text; a failed request gives null.
 */
public class HttpUtil {
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;

	public static String post(String url, Map<String, String> params) {
		return request("POST", url, encode(params));
	}

	public static String get(String url, Map<String, String> params) {
		String query = encode(params);
		if (query.length() > 0) {
			// An address that already has a query gets & instead of ?, so x?a=1 with b=2 becomes
			// x?a=1&b=2.
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		return request("GET", url, null);
	}

	private static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			try {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
					// A null value is sent as empty, so a key a with a null value becomes a=.
					sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
				}
			} catch (Exception e) {
				// An encoding error stops the loop; the pairs built so far are still returned.
				LogUtils.error("HttpUtil.encode " + e);
			}
		}
		return sb.toString();
	}

	private static String request(String method, String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// GET passes null, so only POST writes a body.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			// Any status other than 200, including other 2xx codes, gives null without reading the
			// body.
			if (code != HttpURLConnection.HTTP_OK) {
				LogUtils.error("HttpUtil " + method + " " + url + " answered " + code);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			// The whole body is collected in memory and decoded as UTF-8, whatever charset the
			// answer declares.
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			// Logged without the exception, so ErrorReporter does not send another request.
			LogUtils.error("HttpUtil " + method + " " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
