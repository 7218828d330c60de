/*
 * Encodes the parameters as an application/x-www-form-urlencoded string. It sends that string as
 * the query for UtiUtility.GET or as the body for UtiUtility.POST, then reads the whole 200 reply
 * as UTF-8. Any other method value sends a plain GET without the parameters.
 */
package com.calnerix.parivar;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls a server page and returns its reply body. Callers compare the reply with "", so any
 * failure returns "" and never null.
 */
public class UtiServiceHandler {

	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (NameValuePair pair : params) {
					// Pairs are joined with '&' in list order, each side URL-encoded, and a null
					// value becomes empty: name Ram with a null gender gives "name=Ram&gender=".
					if (form.length() > 0) form.append('&');
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
			}
			if (method == UtiUtility.GET && form.length() > 0) {
				url = url + "?" + form;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A connect taking over 15 s or a read stalled over 30 s throws, and so yields "".
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (method == UtiUtility.POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, 201 and 204 included, returns "" without reading the
			// body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			// Runs on every return, the early "" ones included.
			if (connection != null) connection.disconnect();
		}
	}
}
