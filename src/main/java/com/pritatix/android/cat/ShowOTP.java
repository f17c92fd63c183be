/*
 * onCreate loads one key and starts a server-time request, whose answer is stored as the clock
 * offset. While the screen is resumed, a runnable that reposts itself redraws the code and the
 * progress each second. showOtp is the one drawing path for both the timer and the time callback,
 * and does nothing without a key. The check-update button starts an update check.
 */
package com.pritatix.android.cat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OtpKey;
import com.prirelix.android.token.ServerTimeListener;
import com.prirelix.android.token.ServerTimeTask;
import com.prirelix.android.token.TimeOffset;

/**
 * Shows the selected or latest key's label and its current password, refreshed each second, with
 * the time slice's progress; the device clock is corrected by the server's time.
 */
public class ShowOTP extends Activity implements ServerTimeListener, View.OnClickListener {

    OtpViewHolder holder;
    OtpKey key;
    TextView otpText;
    ProgressBarWrapper progress;
    final Handler handler = new Handler();

    /**
     * The runnable reposts itself after drawing, so one run starts a chain that lasts until
     * onPause removes it.
     */
    final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            showOtp();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_otp);

        otpText = (TextView) findViewById(R.id.otp_code);
        progress = new ProgressBarWrapper(this, (ProgressBar) findViewById(R.id.otp_progress));
        findViewById(R.id.btn_check_update).setOnClickListener(this);

        // With no stored key, key stays null: the label and the progress limit are left unset, and
        // showOtp draws nothing.
        key = new KeyStore(this, new DbErrorHandler(this)).getSelectedOrLatestKey(
                PreferenceManager.getDefaultSharedPreferences(this), OtpConfig.getInstance());
        holder = new OtpViewHolder(this);
        if (key != null) {
            holder.label = key.getName(null);
            holder.length = key.getOtpLength();
            holder.period = key.getTimeSlice();
            ((TextView) findViewById(R.id.otp_label)).setText(holder.label);
            progress.setLimit(holder.period);
        }

        holder.serverTimeTask = new ServerTimeTask();
        holder.serverTimeTask.addListener(this);
        holder.serverTimeTask.execute(getString(R.string.server_time_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the chain directly draws at once, not a second later.
        refresher.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the chain would go on drawing while the screen is hidden.
        handler.removeCallbacks(refresher);
    }

    void showOtp() {
        if (key == null) {
            return;
        }
        // generateOtp fills the single element with the position in the time slice, e.g. 10 at
        // second 1000 with a 30-second slice, and the progress bar counts it toward the limit set
        // to the period.
        int[] timeLefts = new int[1];
        try {
            // The time is the device clock plus the stored offset. A null challenge makes a
            // challenge-mode key throw; that is logged and the old text stays.
            otpText.setText(key.generateOtp(null, OtpKey.currentTimeSeconds(this), timeLefts));
            progress.setCount(timeLefts[0]);
        } catch (Exception e) {
            Log.e("ShowOTP", "cannot generate OTP.", e);
        }
    }

    @Override
    public void onClick(View view) {
        new AppUpdateManager(this).fetchUpdateInfo(this);
    }

    @Override
    public void onTimeFetched(Object obj, Integer timeDiff) {
        // A null difference leaves the stored offset as it was; otherwise the code is redrawn at
        // once with the corrected clock.
        if (timeDiff != null) {
            TimeOffset.setOffsetSeconds(this, timeDiff);
            showOtp();
        }
    }

    @Override
    public void onTimeError(Object obj, Throwable ex) {
        Log.w("ShowOTP", "cannot get the server's time.", ex);
    }
}
