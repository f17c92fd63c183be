/*
 * Runs first-time activation: onCreate hides every result area and starts a DownloadKeyWorker with
 * this activity as its callback, under a progress dialog. A received key is stored through
 * KeyStore, and then either the success area with the serial number or the error area with a
 * reactivate button is shown. The worker field keeps two exchanges from running at once, since
 * startWorker does nothing while it is set and only onComplete clears it. View changes from the
 * callbacks go through runOnUiThread so they are applied on the UI thread.
 */
package com.pritatix.android.cat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.android.token.KeyExchangeCallback;
import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.ViewBinder;

public class WelcomeApp extends Activity implements View.OnClickListener, KeyExchangeCallback {

    ActivationWorker worker = null;
    TextView tokenText;
    Button showOtpButton;
    Button reactivateButton;
    TextView snText;
    View initSuccessArea;
    View errorArea;
    View initSuccessButtonArea;
    View reactivateArea;

    // The progress dialog while downloading.
    ProgressDialog dialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_view);

        ViewBinder binder = new ViewBinder(this, "WelcomeApp");

        tokenText = binder.findTextView(R.id.initialing_token);
        snText = binder.findTextView(R.id.txt_sn);
        showOtpButton = binder.findButton(R.id.btn_showotp);
        reactivateButton = binder.findButton(R.id.btn_reactivate);

        initSuccessArea = binder.findView(R.id.init_success_area);
        errorArea = binder.findView(R.id.error_msg_area);
        initSuccessButtonArea = binder.findView(R.id.btn_init_success_area);
        reactivateArea = binder.findView(R.id.btn_reactivate_area);
        
        // Only the initializing text stays visible until the exchange reports success or failure.
        initSuccessArea.setVisibility(View.GONE);
        initSuccessButtonArea.setVisibility(View.GONE);
        errorArea.setVisibility(View.GONE);
        reactivateArea.setVisibility(View.GONE);
        
        showOtpButton.setOnClickListener(this);
        reactivateButton.setOnClickListener(this);
        
        startWorker();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        
        // The clicked view is told apart by comparing its id with each button's id.
        if (view.getId() == reactivateButton.getId()) {
            // Restores the waiting state before a new attempt by hiding the error and reactivate
            // areas.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tokenText.setVisibility(View.VISIBLE);
                    errorArea.setVisibility(View.GONE);
                    reactivateArea.setVisibility(View.GONE);
                }
            });
            
            // reactivate pressed.
            startWorker();
        } else if (view.getId() == showOtpButton.getId()) {
            startActivity(new Intent(this, ShowOTP.class));
            this.finish();
        }
    }
    
    public void startWorker() {
        // A second request while an exchange is running is only logged, and the running worker
        // keeps going.
        if (worker != null) {
            Log.w("WelcomeApp", "worker_thr is not null!.");
        } else {
            // The serial is passed as null; the serial that reaches onKeyReceived is the one
            // verifyKey delivers with the key.
            worker = new DownloadKeyWorker(this, null, this);
            worker.start();
            // The dialog stays up until onError or showSuccessView dismisses it.
            dialog = ProgressDialog.show(this, 
                    "", 
                    this.getString(R.string.loading),
                    false);
        }
    }

    @Override
    public void onError(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dialog may still be null if the error arrives before startWorker has
                        // shown it.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        tokenText.setVisibility(View.GONE);
                        initSuccessArea.setVisibility(View.GONE);
                        initSuccessButtonArea.setVisibility(View.GONE);
                        errorArea.setVisibility(View.VISIBLE);
                        reactivateArea.setVisibility(View.VISIBLE);

                        // The message is either the display text mapped by the worker or
                        // activation_failed when storing the key failed.
                        Toast.makeText(WelcomeApp.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Set in onKeyReceived and read by showSuccessView's UI runnable to fill the serial number
     * text.
     */
    String serialNumber;
    
    @Override
    public void onKeyReceived(String serialNumber, byte[] key) {
        /**
         * Save the received key to the database.
         */
        KeyStore ks = new KeyStore(this, new DbErrorHandler(this));
        // insertKey returns -1 on failure, in which case the error view is shown instead.
        long keyId = ks.insertKey(OtpConfig.getInstance(), serialNumber, key);
        // Stored before onActivated so that the success view, which reads this field, shows the
        // new serial.
        this.serialNumber = serialNumber;
        
        if (keyId != -1) {
            onActivated(keyId, serialNumber);
        } else {
            onError(getString(R.string.activation_failed));
        }
    }

    @Override
    public void onComplete() {
        // Clearing the worker is what lets a later reactivation start a new exchange.
        worker = null;
    }

    /**
     * Shows the success view once the key has been stored.
     */
    public void onActivated(long keyId, String serial) {        
        // The serial shown comes from the serialNumber field, not from the arguments.
        showSuccessView(true);
    }

    public void showSuccessView(boolean flag) {
        if (flag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tokenText.setVisibility(View.GONE);
                    snText.setText(serialNumber);
                    errorArea.setVisibility(View.GONE);
                    reactivateArea.setVisibility(View.GONE);
                    
                    initSuccessArea.setVisibility(View.VISIBLE);
                    initSuccessButtonArea.setVisibility(View.VISIBLE);
                    
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
