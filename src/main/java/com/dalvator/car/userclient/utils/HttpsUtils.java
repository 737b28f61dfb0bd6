/*
 * Performs a blocking GET with the query appended after a question mark, and reads the body line
 * by line as UTF-8.
 */
package com.dalvator.car.userclient.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * 第三方接口的GET请求，失败时返回已读到的内容（通常为""）
 */
public class HttpsUtils {

	public static String sendHttpsGet(String url, String param) {
		String result = "";
		BufferedReader in = null;
		try {
			// The '?' is added even when param is empty.
			URLConnection conn = new URL(url + "?" + param).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// Line breaks are dropped: a body of the two lines a and b comes back as ab.
				result += line;
			}
		} catch (Exception e) {
			// Any failure ends here, including a timeout after 10 s of connecting or 20 s of
			// reading, and the text read so far is returned.
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
		return result;
	}
}
