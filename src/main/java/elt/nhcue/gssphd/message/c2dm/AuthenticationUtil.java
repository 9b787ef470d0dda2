/*
 * Fetches an auth token by posting the e-mail and password as a URL-encoded form and reading the
 * Auth line of the reply. getToken builds the form, sends it with POST, then scans the reply line
 * by line. The target address comes from the system property gssp.clientlogin when that is set,
 * and otherwise from LOGIN_URL.
 */
package elt.nhcue.gssphd.message.c2dm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 向ClientLogin取得C2DM用的Auth token
 */
public class AuthenticationUtil {
	private static final String LOGIN_URL = "https://www.google.com/accounts/ClientLogin";

	public static String getToken(String email, String password) throws IOException {
		StringBuilder data = new StringBuilder();
		data.append("accountType=HOSTED_OR_GOOGLE");
		data.append("&Email=").append(URLEncoder.encode(email, "UTF-8"));
		data.append("&Passwd=").append(URLEncoder.encode(password, "UTF-8"));
		data.append("&service=ac2dm");
		data.append("&source=").append(URLEncoder.encode("elt-nhcue-gssphd", "UTF-8"));
		// Content-Length must count bytes, not characters, so the body is encoded to UTF-8 bytes
		// before its length is taken.
		byte[] postData = data.toString().getBytes("UTF-8");

		URL url = new URL(System.getProperty("gssp.clientlogin", LOGIN_URL));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
		OutputStream out = conn.getOutputStream();
		out.write(postData);
		out.close();

		// 回應每行一個key=value，取Auth那一行
		String auth = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("Auth=")) {
				// Five is the length of "Auth=", so the line "Auth=abc" yields "abc". If no such
				// line arrives, the method returns null.
				auth = line.substring(5);
				break;
			}
		}
		reader.close();
		conn.disconnect();
		return auth;
	}
}
