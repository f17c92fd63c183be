/*
 * Fetches a URL with an HTTP GET and turns the response body into a JSONObject. Subclasses may set
 * a User-Agent and may rewrite the response text through transformResponse before parsing.
 * fetchJsonSafe wraps fetchJson and turns any exception into a null result.
 */
package com.prirelix.android.token;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonHttpCaller {
	protected String getUserAgent() {
		return null;
	}

	/**
	 * The connect timeout is 3000 ms. Lines are joined without separators, so line breaks in the
	 * body are dropped. Returns null without throwing when parsing fails.
	 */
	protected JSONObject fetchJson(String url) throws Exception {
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpClient client = new DefaultHttpClient(httpParams);
		String ua = this.getUserAgent();
		if (ua != null)
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, ua);

		HttpGet request = new HttpGet(new URL(url).toURI());
		HttpResponse response = client.execute(request);

		BufferedReader reader = new BufferedReader(new InputStreamReader(response
				.getEntity().getContent()));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			reader.close();
		}

		return this.parseJson(sb.toString());
	}

	protected JSONObject fetchJsonSafe(String url) {
		JSONObject jobj = null;

		try {
			jobj = this.fetchJson(url);
		} catch (Exception ex) {
			Log.e("JsonHttpCaller", "failed to call server api: " + url, ex);
		}

		return jobj;
	}

	// override if server response needs preprocessing
	protected String transformResponse(String resp) {
		return resp;
	}

	/**
	 * Applies transformResponse first. Malformed JSON is logged and gives null rather than an
	 * exception.
	 */
	protected JSONObject parseJson(String resp) {
		JSONObject jobj = null;
		resp = this.transformResponse(resp);
		try {
			jobj = new JSONObject(resp);
		} catch (JSONException e) {
			Log.e("JsonHttpCaller", "result string convert to json error:", e);
		}
		return jobj;
	}

}
