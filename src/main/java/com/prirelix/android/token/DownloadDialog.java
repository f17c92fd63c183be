/*
 * A dialog that listens to a download and can cancel its task, interrupting the running download.
 */
package com.prirelix.android.token;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class DownloadDialog extends Dialog implements DownloadListener {
	AsyncTask task;
	
	public DownloadDialog(Context context, AsyncTask task) {
		super(context);
		this.task = task;
	}

	public void cancelDownload() {
		task.cancel(true);
	}
}
