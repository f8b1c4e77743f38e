package com.quavivik.framework.util;

import com.quavivik.framework.vo.DataItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
	private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

	/**
	 * GET with the parameters as query string and the headers as request headers; the reply body is
	 * parsed whatever the status. Null when no reply could be had or parsed.
	 */
	public static DataItem get(String url, DataItem parameters, DataItem headers) {
		StringBuilder query = new StringBuilder();
		// Parameters and headers must not be null. For example {q: "a b", n: null} gives
		// "?q=a+b&n=".
		for (String key : parameters.keySet()) {
			query.append(query.length() == 0 ? "?" : "&");
			query.append(URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(parameters.getString(key, ""), StandardCharsets.UTF_8));
		}

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
			connection.setRequestMethod("GET");
			for (String key : headers.keySet()) {
				connection.setRequestProperty(key, headers.getString(key));
			}

			// 4xx and 5xx replies are read from the error stream. That stream may be null with no
			// body, which lands in the catch and gives null.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			// An empty body parses to null.
			return DataItem.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error(Util.getThrowableTrace(e));
			return null;
		}
	}
}
