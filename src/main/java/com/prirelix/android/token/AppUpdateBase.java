/*
 * Checks for a newer app version and, if there is one, offers to download it and runs the
 * download. fetchUpdateInfo gets an UpdateInfo from the subclass on a worker thread and compares
 * its version with the installed versionName. It reports the result on the main thread: a
 * confirmation dialog, onNoUpdate, or onFetchFailed. Confirming calls startDownload, which runs a
 * FileDownloadTask whose result object is a DialogHolder. The task reports back through the
 * DownloadListener methods, and onDownloaded opens the saved file. Subclasses supply the dialogs,
 * the texts and the update data.
 */
package com.prirelix.android.token;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class AppUpdateBase implements DialogInterface.OnCancelListener, DownloadListener {
	protected Context context;

	public AppUpdateBase(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing when downloadUrl is null. The optional dialog is added as a listener before
	 * this object, so it receives each progress and completion event first. The holder travels
	 * with the task and comes back unchanged as the first argument of onDownloaded.
	 */
	void startDownload(final UpdateInfo info) {
		if (info.downloadUrl != null) {
			FileDownloadTask task = new FileDownloadTask();
			DialogHolder holder = new DialogHolder(this);

			DownloadDialog dialog = createDialog(this.context, task);
			if (dialog != null)
				task.addListener(dialog);

			task.addListener(this);
			if (dialog != null) {
				dialog.setOnCancelListener(this);
				dialog.show();
			}

			holder.info = info;
			holder.dialog = dialog;
			task.setResult(holder);

			task.execute(info.downloadUrl);
		}
	}

	/**
	 * Returns null when the package manager cannot find this app. fetchUpdateInfo then stops
	 * without calling any hook.
	 */
	protected String getVersionName(Context context) {
		String result = null;
		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AppUpdateManagerBase", "failed to get package info of myself.", e);
		}
		if (pinfo != null)
			result = pinfo.versionName;

		return result;
	}

	/**
	 * Uses two threads. The executor runs getUpdateInfo, and a plain thread blocks on the future
	 * so that the progress dialog can interrupt the wait. shutdown lets the submitted task finish
	 * and then releases the executor's thread.
	 */
	public void fetchUpdateInfo(final Context context) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final Future<UpdateInfo> future = executor.submit(new Callable<UpdateInfo>() {
			public UpdateInfo call() {
				return getUpdateInfo();
			}
		});
		executor.shutdown();

		final ProgressDialog dialog = createProgressDialog();
		final Thread thread = new Thread() {
			public void run() {
				UpdateInfo info = null;
				try {
					// An interrupt comes from cancelling the progress dialog and ends the flow
					// with no callback. An ExecutionException leaves info null, which leads to
					// onFetchFailed.
					info = future.get();
				} catch (InterruptedException e) {
					Log.i("AppUpdateManagerBase", "begin Update flow InterruptedException ignored", e);
					return;
				} catch (ExecutionException e) {
					Log.i("AppUpdateManagerBase", "begin Update flow ExecutionException ignored", e);
				}

				if (dialog != null)
					dialog.dismiss();

				if (info != null) {
					String currentVer = getVersionName(context);
					// A null installed version ends the flow here without onNoUpdate or
					// onFetchFailed.
					if (currentVer != null) {
						// A negative compareVersions result is taken to mean an update exists.
						// setUpdateAvailable runs on this background thread, while the dialog and
						// onNoUpdate are posted to the main thread.
						boolean isVerUpdate = AppUpdateUtils.compareVersions(currentVer, info.version) < 0;
						setUpdateAvailable(isVerUpdate);

						if (isVerUpdate)
							showUpdateDialog(info);
						else
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									onNoUpdate();
								}
							});
					}
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							onFetchFailed();
						}
					});
				}
			}
		};

		// Cancelling only interrupts the waiting thread. getUpdateInfo keeps running on the
		// executor, and its result goes unused.
		if (dialog != null) {
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					thread.interrupt();
				}
			});
		}
		thread.start();
	}

	private void showUpdateDialog(final UpdateInfo info) {
		// The download dialog that this one opens is updated from the main thread, so both live there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getTitle());
				if (AppUpdateUtils.hasText(info.message))
					builder.setMessage(info.message);
				builder.setPositiveButton(getPositiveText(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startDownload(info);
					}
				});
				builder.setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * Only cancelling a DownloadDialog stops the task. cancel(true) also interrupts the download
	 * thread.
	 */
	public void onCancel(DialogInterface dialog) {
		if (dialog instanceof DownloadDialog) {
			((DownloadDialog) dialog).cancelDownload();
		}
	}

	public void onProgress(Long downloadedBytes, Long totalBytes) {
		// default not handle
	}

	/**
	 * A failed download is reported through the same onFetchFailed hook as a failed update check.
	 */
	public void onFailure() {
		onFetchFailed();
	}

	/**
	 * dialogObj is the DialogHolder passed to setResult in startDownload. If its dialog is still
	 * on screen, the file is opened only after that dialog is dismissed; otherwise it opens at
	 * once.
	 */
	public void onDownloaded(Object dialogObj, final String file) {
		DialogHolder holder = (DialogHolder) dialogObj;
		final UpdateInfo info = holder.info;
		if (holder.dialog != null && holder.dialog.isShowing()) {
			holder.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					openDownloadedFile(info, file);
				}
			});
		} else {
			openDownloadedFile(info, file);
		}
	}

	void openDownloadedFile(UpdateInfo info, String file) {
		// A null info gives openFile a null MIME type.
		String mimeType = info != null ? info.mimeType : null;
		AppUpdateUtils.openFile(context, file, mimeType);
	}

	// Abstract methods /////////////////////////////////////////////////

	public abstract DownloadDialog createDialog(Context context, AsyncTask task);

	protected abstract ProgressDialog createProgressDialog();

	protected abstract String getTitle();

	protected abstract String getPositiveText();

	protected abstract String getNegativeText();

	/**
	 * Called on an executor thread, so it may block on network I/O. Returning null is treated as a
	 * failed fetch.
	 */
	protected abstract UpdateInfo getUpdateInfo();

	protected abstract void onNoUpdate();

	protected abstract void onFetchFailed();

	protected abstract void setUpdateAvailable(Boolean isUpdateAvailable);
}
