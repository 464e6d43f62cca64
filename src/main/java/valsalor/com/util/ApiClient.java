/*
 * Sends POST requests to serverUrl plus an endpoint name and returns the trimmed UTF-8 response
 * body. post builds a url-encoded form and upload builds a multipart body; the Map overload of
 * request picks between them, and all of them finish in send. send throws on I/O errors and
 * returns errorMessage for any non-200 status, so callers get either the body or errorMessage.
 * init must run first, or the URL is just the endpoint name.
 */
package valsalor.com.util;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

import valsalor.com.charge.R;

/**
 * 服务器接口访问：把参数 POST 到 服务器地址 + 接口名，返回应答正文；失败或超时返回 errorMessage
 */
public class ApiClient {
	/**
	 * Returned in place of a response body, so callers detect failure by comparing the result
	 * against this string.
	 */
	public static final String errorMessage = "网络连接失败，请检查网络";
	private static final int TIMEOUT = 15000;
	private static String serverUrl = "";

	// 服务器地址取自字符串资源 server_url
	public static void init(Context context) {
		serverUrl = context.getString(R.string.server_url);
	}

	/**
	 * Encodes each pair as name=value joined by '&', with a null value sent as empty. For example,
	 * a = "x y" and b = null become "a=x+y&b=".
	 */
	public static String post(String name, List<NameValuePair> params) {
		StringBuilder body = new StringBuilder();
		try {
			for (NameValuePair p : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			return send(name, "application/x-www-form-urlencoded; charset=UTF-8",
					body.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Logger.log("request " + name + " failed: " + e);
			return errorMessage;
		}
	}

	public static String request(String name, List<NameValuePair> params) {
		return post(name, params);
	}

	// multipart/form-data 表单，文件以 file 字段上传
	public static String upload(String name, List<NameValuePair> params, Map<String, File> files) {
		// The boundary is built from the current time, so each upload gets a fresh separator.
		String boundary = "----charge" + System.currentTimeMillis();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (NameValuePair p : params) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getName()
						+ "\"\r\n\r\n" + (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes("UTF-8"));
			}
			if (files != null) {
				for (Map.Entry<String, File> f : files.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
							+ f.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					out.write(Files.readAllBytes(f.getValue().toPath()));
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			// The closing boundary has the trailing "--" that ends the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			return send(name, "multipart/form-data; boundary=" + boundary, out.toByteArray());
		} catch (Exception e) {
			Logger.log("upload " + name + " failed: " + e);
			return errorMessage;
		}
	}

	// 以 Map 传参：有文件时按 multipart 上传，否则按表单提交
	public static String request(String name, Map<String, String> params, Map<String, File> files) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> p : params.entrySet()) {
			list.add(new BasicNameValuePair(p.getKey(), p.getValue()));
		}
		// Only a null files map gives a url-encoded post. An empty map still produces a multipart
		// upload with no file parts.
		return files == null ? post(name, list) : upload(name, list, files);
	}

	public static String upload(String name, Map<String, String> params, Map<String, File> files) {
		return request(name, params, files);
	}

	private static String send(String name, String contentType, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + name).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		OutputStream os = conn.getOutputStream();
		os.write(body);
		os.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return errorMessage;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read returns -1 (end of stream), then decodes all bytes at once so
		// multi-byte UTF-8 characters are never split across buffers.
		for (int n; (n = in.read(buf)) > 0; ) {
			result.write(buf, 0, n);
		}
		in.close();
		conn.disconnect();
		return result.toString("UTF-8").trim();
	}
}
