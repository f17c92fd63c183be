/*
 * Measures how far the device clock is from a server's clock by sending a HEAD request and reading
 * its Date header. The difference in seconds goes to every listener together with the target
 * object. Errors are stored in a field during the background run, and on the main thread that
 * field decides between the fetched and error callbacks.
 */
package com.prirelix.android.token;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerTimeTask extends AsyncTask<String, Long, Integer> {
	private final String tag = "FixTimeFromURLBase";
	private Throwable error = null;
	private Object target = null;
	private ArrayList<ServerTimeListener> listeners = new ArrayList<ServerTimeListener>();

	public ServerTimeTask() {
	}

	public void setTarget(Object obj) {
		this.target = obj;
	}

	public void addListener(ServerTimeListener listener) {
		this.listeners.add(listener);
	}

	public void notifyTimeFetched(Object obj, Integer timeDiff) {
		Iterator<ServerTimeListener> it = listeners.iterator();
		while (it.hasNext()) {
			ServerTimeListener l = it.next();
			l.onTimeFetched(obj, timeDiff);
		}
	}

	public void notifyTimeError(Object obj, Throwable error) {
		Iterator<ServerTimeListener> it = listeners.iterator();
		while (it.hasNext()) {
			ServerTimeListener l = it.next();
			l.onTimeError(obj, error);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.error = null;
	}

	@Override
	protected Integer doInBackground(String... args) {
		return fetchServerTime(args);
	}

	/**
	 * Only the first argument is used, as the URL.
	 */
	protected Integer fetchServerTime(String... args) {
		String url = args[0];

		return this.requestServerTime(url);
	}

	/**
	 * The result is server time minus device time, truncated toward zero. A server at 12:00:30 and
	 * a device at 12:00:00 give 30000 ms, so 30; a difference of -1500 ms gives -1. A missing Date
	 * header or an unparsable date returns null with no error recorded.
	 */
	private Integer requestServerTime(String url) {
		Integer timeDiff = null;

		try {
			final HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpClient client = new DefaultHttpClient(httpParams);

			HttpHead request = new HttpHead(url);
			HttpResponse response = client.execute(request);
			Header header = response.getFirstHeader("date");
			if (header == null) {
				return timeDiff;
			}

			String time = header.getValue().trim();
			Date date = AppUpdateUtils.parseDate(time);
			if (date != null) {
				long diff = date.getTime() - System.currentTimeMillis();
				timeDiff = (int) (diff / 1000);
			}

		} catch (IOException ex) {
			// On any exception the result is 0 and the error is kept, so listeners get onTimeError
			// instead of a value.
			Log.e(tag, "get time by http url", ex);
			timeDiff = Integer.valueOf(0);
			this.error = ex;
		} catch (Exception ex) {
			Log.e(tag, "get time by http url", ex);
			timeDiff = Integer.valueOf(0);
			this.error = ex;
		}

		return timeDiff;
	}

	@Override
	protected void onPostExecute(Integer timeDiff) {
		this.deliverResult(timeDiff);
	}

	/**
	 * A null difference with no error still goes to onTimeFetched, so listeners must accept null.
	 */
	protected void deliverResult(Integer timeDiff) {
		super.onPostExecute(timeDiff);

		if (this.error == null) {
			notifyTimeFetched(this.target, timeDiff);
		} else {
			notifyTimeError(this.target, this.error);
		}
	}
}
