/*
 * Shows an update download in a dialog with a progress bar, a status line and one button. The
 * download task drives it through onProgress, onFailure and onDownloaded. The last two turn the
 * button into an OK button and clear the downloading flag, which the button's listener reads to
 * choose between cancelling the dialog and dismissing it. Views are looked up in onCreate, and
 * setStatus and setProgress skip their work while a view is missing.
 */
package com.pritatix.android.cat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.android.token.AppUpdateUtils;
import com.prirelix.android.token.DownloadDialog;

public class UpdateProgressDialog extends DownloadDialog {
    final String tag = "CustomProgressDialog";

    ProgressBar progressBar;
    TextView statusText;
    Button actionButton;
    /**
     * True until a download ends in success or failure.
     */
    boolean downloading = true;

    protected Context context;

    public UpdateProgressDialog(Context context, AsyncTask task) {
        super(context, task);
        this.context = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.cust_progress_dialog);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.updating);

        progressBar = (ProgressBar)this.findViewById(R.id.cust_progress_bar);
        statusText = (TextView)this.findViewById(R.id.progress_status);
        actionButton = (Button)this.findViewById(R.id.button);

        String cancel = context.getResources().getString(R.string.cancel);

        if (this.actionButton != null) {
            // The cancel label is applied only when the resource text is not empty; otherwise the
            // layout's own button text stays.
            if (AppUpdateUtils.isNotEmpty(cancel)) {
                actionButton.setText(cancel);
            }

            this.actionButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (downloading) {
                                UpdateProgressDialog.this.cancel();
                            }
                            else {
                                UpdateProgressDialog.this.dismiss();
                            }
                        }
                    });
        }
    }
    
    public void setStatus(String status) {
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    public void setProgress(float percent) {
        if (progressBar != null) {
            // percent is a fraction from 0 to 1 scaled to the bar's max; with max 100, 0.25 gives
            // progress 25.
            int value = (int)(progressBar.getMax() * percent);
            this.progressBar.setProgress(value);
        }
    }

    @Override
    public void onProgress(Long progress, Long total) {
        // Both counts are widened to double before dividing so the ratio keeps its fraction; for
        // 250 of 1000 bytes it is 0.25.
        Double value = (double) progress / (double) total;
        setStatus(String.format(this.context.getString(R.string.download_process_fmt), progress, total));
        setProgress(value.floatValue());
    }

    @Override
    public void onFailure() {
        setStatus(context.getString(R.string.download_error));
        String ok = context.getResources().getString(R.string.ok);
        if (this.actionButton != null && ok != null) {
            this.actionButton.setText(ok);
        }
        downloading = false;
    }

    @Override
    public void onDownloaded(Object obj, String file) {
        setStatus(context.getString(R.string.download_complete));
        String ok = context.getResources().getString(R.string.ok);
        if (this.actionButton != null && ok != null) {
            this.actionButton.setText(ok);
        }
        downloading = false;
    }
}
