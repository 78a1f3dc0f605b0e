/*
 * Runs one form-encoded POST per execute() on an AsyncTask background thread and never throws:
 * every failure becomes a string starting with "Error:", so callers tell the two apart by that
 * prefix.
 */
package com.jalrito.andruniintegrbil.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Reports to the game's backend, at the address Unity gave, the coins count
 * it was made with and the parameter given to execute(); its result is the
 * backend's answer, or an error text.
 */
public class WebServiceRESTUtil extends AsyncTask<String, Void, String> {

	private int coinsCount;

	public WebServiceRESTUtil(int coinsCount) {
		this.coinsCount = coinsCount;
	}

	@Override
	protected String doInBackground(String... params) {
		// The address is read when the task runs, not when it is built, so a change to backendUrl
		// before execute() takes effect.
		String backendUrl = GoogPlayPluginConnect.backendUrl;
		if (backendUrl == null || "".equals(backendUrl)) {
			return "Error: no backend address was given by Unity";
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(backendUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Example: new WebServiceRESTUtil(5).execute("param") sends coins=5&param=param; with
			// no parameter or a null one, the exception lands in the catch below.
			String body = "coins=" + coinsCount + "&param=" + URLEncoder.encode(params[0], "UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "Error: backend answered " + conn.getResponseCode();
			}
			// The \A delimiter makes the whole body one token; an empty body gives the empty
			// string.
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			String answer = in.hasNext() ? in.next() : "";
			in.close();
			return answer;
		} catch (Exception e) {
			Log.d("BTAG", "Backend call failed : " + e);
			return "Error: backend call failed - " + e.getMessage();
		}
	}
}
