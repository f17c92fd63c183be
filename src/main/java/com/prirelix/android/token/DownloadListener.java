/*
 * Callbacks for a download: progress, the finished file path, or failure.
 */
package com.prirelix.android.token;

public interface DownloadListener {
	void onProgress(Long downloadedBytes, Long totalBytes);
	void onDownloaded(Object obj, String file);
	void onFailure();
}
