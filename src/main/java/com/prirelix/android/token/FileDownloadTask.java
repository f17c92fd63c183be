/*
 * Downloads one URL on a background thread into a free file under the external storage "downloads"
 * directory. Progress, completion and failure go to every registered DownloadListener. Listeners
 * and the result object must be set before execute; the result object comes back untouched with
 * the saved path. chooseTargetFile takes the name from the Content-Disposition header or the URL
 * path and adds a numeric suffix to avoid existing files. A null path from doInBackground becomes
 * a failure event.
 */
package com.prirelix.android.token;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileDownloadTask extends AsyncTask<String, Long, String> {
	private final String tag = "DownloadFileFromURL";
	/**
	 * Holds -1 when the server gives no length, since the value comes from getContentLength.
	 */
	private Long totalBytes = Long.valueOf(0);
	private Long downloadedBytes = Long.valueOf(0);
	private Object result = null;
	private ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
	
	void setResult(Object result) {
		this.result = result;
	}
	
	public void addListener(DownloadListener listener) {
		this.listeners.add(listener);
	}

	public void onProgress(Long done, Long total) {
		Iterator<DownloadListener> it = listeners.iterator();
		while (it.hasNext()) {
			DownloadListener l = it.next();
			l.onProgress(done, total);
		}
	}

	public void onDownloaded(Object obj, String file) {
		Iterator<DownloadListener> it = listeners.iterator();
		while (it.hasNext()) {
			DownloadListener l = it.next();
			l.onDownloaded(obj, file);
		}
	}

	public void notifyFailure() {
		Iterator<DownloadListener> it = listeners.iterator();
		while (it.hasNext()) {
			DownloadListener l = it.next();
			l.onFailure();
		}
	}

	/**
	 * A cancelled task gets this call instead of onPostExecute. Listeners therefore see one last
	 * progress event with the byte counts reached, but no completion or failure.
	 */
	protected void onCancelled() {
		super.onCancelled();
		this.onProgress(this.downloadedBytes, this.totalBytes);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Reset so that listeners see zero progress on the main thread before any bytes arrive.
		this.totalBytes = Long.valueOf(0);
		this.downloadedBytes = Long.valueOf(0);
		this.onProgress(this.downloadedBytes, this.totalBytes);
	}

	/**
	 * Returns null when no free name inside the downloads directory turns up within 100 tries.
	 */
	File chooseTargetFile(URL url, URLConnection con) {
		File result = null;
		String filename = null;
		String disp = con.getHeaderField("Content-Disposition");
		if (AppUpdateUtils.isNotEmpty(disp)) {
			// Takes the text between the quotes after filename=. An unquoted filename does not
			// match, so the URL path is used. Directory parts are cut after the last slash or
			// backslash, so "a/b\c.apk" gives "c.apk".
			Pattern regex = Pattern.compile("(?<=filename=\").*?(?=\")");
			Matcher m = regex.matcher(disp);
			if (m.find()) {
				filename = m.group();
				int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
				if (sep != -1)
					filename = filename.substring(sep + 1);
			}
		}

		if (!AppUpdateUtils.isNotEmpty(filename)) {
			filename = url.getPath();
			int p0 = filename.lastIndexOf('/');
			if (p0 != -1)
				filename = filename.substring(p0 + 1);
		}

		// Splits at the last dot: "app.tar.gz" gives name "app.tar" and ext ".gz", and "setup"
		// gives ext "". The tries then run "app.tar.gz", "app.tar(1).gz", up to "app.tar(99).gz".
		int p1 = filename.lastIndexOf('.');
		if (p1 == -1)
			p1 = filename.length();
		String name = filename.substring(0, p1);
		String ext = filename.substring(p1);
		String baseDir = Environment.getExternalStorageDirectory() + File.separator + "downloads" + File.separator;
		File tmpfile = null;
		for (int i = 0; i < 100; i++) {
			if (i == 0)
				filename = name + ext;
			else
				filename = name + "(" + i + ")" + ext;
			tmpfile = new File(baseDir + filename);
			// A name such as ".." can resolve outside the base directory. The search stops at the
			// first candidate that does, which leaves the result null.
			if (!isInsideDir(baseDir, tmpfile))
				break;
			if (!tmpfile.exists()) {
				result = tmpfile;
				break;
			}
		}

		return result;
	}

	/**
	 * Compares canonical paths with a trailing separator, so a sibling such as "downloads2" does
	 * not count as inside. Any I/O error counts as outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		int count;
		String result = null;
		String url = urls[0];
		InputStream input = null;
		OutputStream output = null;
		try {
			URL fileUrl = new URL(url);
			URLConnection conn = fileUrl.openConnection();
			conn.connect();
			totalBytes = Long.valueOf(conn.getContentLength());
			input = fileUrl.openStream();
			File file = chooseTargetFile(fileUrl, conn);
			if (file != null) {
				File filepath = file.getParentFile();
				if (!filepath.exists()) {
					if (filepath != null) {
						filepath.mkdirs();
					}
				}

				output = new FileOutputStream(file.getAbsolutePath());
				byte data[] = new byte[4096];
				while ((count = input.read(data)) != -1) {
					// Cancelling ends the loop, but the partial file's path is still returned.
					// AsyncTask then calls onCancelled, not onPostExecute.
					if (isCancelled()) {
						break;
					}

					if (count == 0)
						continue;

					// Each chunk is published as the running total and the expected total, for
					// example 4096 of 10000 after the first full read.
					downloadedBytes = downloadedBytes + count;
					this.publishProgress(downloadedBytes, totalBytes);
					output.write(data, 0, count);
				}
				result = file.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e(tag, "failed to download from url: " + url, e);
		} finally {
			try {
				// Flush and close run after success, failure and cancellation alike. Errors while
				// closing are ignored.
				if (output != null) {
					output.flush();
					output.close();
				}
				if (input != null)
					input.close();
			} catch (IOException e) {
			}
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		this.onProgress(progress[0], progress[1]);
	}

	/**
	 * Runs on the main thread, so listeners may touch views.
	 */
	@Override
	protected void onPostExecute(String file) {
		if (file == null) {
			notifyFailure();
		} else {
			onDownloaded(this.result, file);
		}
	}
}
