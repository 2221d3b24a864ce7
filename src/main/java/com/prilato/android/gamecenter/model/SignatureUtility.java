package com.prilato.android.gamecenter.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Builds the query string of the signed queue and account calls. The parameters, with the
 * signed-in member's keys from the preferences added, are URL-encoded in key order, and a
 * "signature" parameter is appended: the hex SHA-256 of that query string followed by the
 * session key.
 */
public class SignatureUtility {
	private static final String PREFS_NAME = "GameCenterPreferencesFile";
	private static final String PREFS_GF_AUTHENTICATED_KEY = "gfauthenticatedkey";
	private static final String PREFS_GF_SESSION_KEY = "gfsessionkey";

	public static String CreateHTTPParameterList(Context context, Hashtable parameterList)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		String authenticatedKey = settings.getString(PREFS_GF_AUTHENTICATED_KEY, "");
		String sessionKey = settings.getString(PREFS_GF_SESSION_KEY, "");

		Hashtable<String, String> parameters = new Hashtable<String, String>();
		for (Object key : parameterList.keySet()) {
			parameters.put(key.toString(), parameterList.get(key).toString());
		}
		if (!authenticatedKey.equals(""))
			parameters.put("authenticatedKey", authenticatedKey);
		if (!sessionKey.equals(""))
			parameters.put("sessionKey", sessionKey);

		ArrayList<String> keys = new ArrayList<String>(parameters.keySet());
		Collections.sort(keys);
		StringBuilder query = new StringBuilder();
		for (String key : keys) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(parameters.get(key), "UTF-8"));
		}

		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest((query.toString() + sessionKey).getBytes("UTF-8"));
		StringBuilder signature = new StringBuilder();
		for (byte b : hash) {
			signature.append(String.format("%02x", b));
		}
		if (query.length() > 0)
			query.append('&');
		return query.append("signature=").append(signature).toString();
	}
}
