/*
 * Performs one blocking HTTP call to the backend. The params, plus user_id when a user is signed
 * in, are encoded by encodeUrl. They go in the URL for GET and in the body otherwise, and the
 * whole response body is read back as UTF-8 text.
 */
package com.teltevel.lib.util;

import com.teltevel.lib.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HTTPUtil
{
	/**
	 * Sends params to baseUrl + path, in the query for GET and form-encoded in the body otherwise,
	 * and returns the response text. The session's signed-in user, when there is one, goes along as
	 * user_id. An HTTP error status throws IOException.
	 */
	public String request(String path, HashMap<String, String> params, String method, Session session, String baseUrl) throws IOException
	{
		if (session != null && session.get_user() != null)
		{
			// The caller's map is changed: user_id stays in params after the call and replaces any
			// user_id already there.
			params.put("user_id", session.get_user().id);
		}
		String data = encodeUrl(params, null);
		boolean isGet = "GET".equals(method);
		// For GET with {a=1} the URL becomes baseUrl + path + "?a=1"; with no params no "?" is
		// added.
		URL url = new URL(baseUrl + path + (isGet && data.length() > 0 ? "?" + data : ""));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		if (!isGet)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream output = connection.getOutputStream();
			output.write(data.getBytes("UTF-8"));
			output.close();
		}
		// Any status of 400 or more ends the call before the body is read.
		if (connection.getResponseCode() >= 400)
		{
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
		}
		InputStream input = connection.getInputStream();
		try
		{
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Bytes are collected in 4096-byte chunks and decoded only at the end, so a UTF-8
			// character split between two reads stays whole.
			for (int read = input.read(buffer); read != -1; read = input.read(buffer))
			{
				text.write(buffer, 0, read);
			}
			return text.toString("UTF-8");
		} finally
		{
			input.close();
		}
	}

	/** name=value pairs joined by &amp;, each part URL-encoded in charset (UTF-8 when null). */
	public static String encodeUrl(HashMap<String, String> params, String charset) throws IOException
	{
		String encoding = charset == null ? "UTF-8" : charset;
		StringBuilder encoded = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			// The & goes only between pairs, so {a=1, b=x y} gives a=1&b=x+y, in the HashMap's own
			// order.
			if (encoded.length() > 0)
			{
				encoded.append('&');
			}
			// A null value is sent as empty, giving "name=".
			String value = param.getValue() == null ? "" : param.getValue();
			encoded.append(URLEncoder.encode(param.getKey(), encoding)).append('=').append(URLEncoder.encode(value, encoding));
		}
		return encoded.toString();
	}
}
