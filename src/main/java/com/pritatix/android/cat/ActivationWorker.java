/*
 * Adapts the network key exchanger to this app's resources and hands every outcome to the
 * KeyExchangeCallback given at construction. The request address comes from a UriProvider built on
 * the activating_url_fmt string, and salting is switched by a boolean resource. Error text is
 * matched to the nearest entry of one string array and replaced by the entry at the same index in
 * a second array, so the user sees a display message rather than the raw text.
 */
package com.pritatix.android.cat;

import android.content.Context;
import android.content.res.Resources;

import com.prirelix.android.token.KeyExchangeCallback;
import com.prirelix.android.token.NetworkKeyExchanger;
import com.prirelix.android.token.UriProvider;

import java.util.Arrays;

public abstract class ActivationWorker extends NetworkKeyExchanger {

    Resources resources;

    public ActivationWorker(Context context, String serial, KeyExchangeCallback callback) {
        super(callback);
        super.setUriProvider(new UriProvider(context, R.string.activating_url_fmt));
        this.resources = context.getResources();
    }
    
    @Override
    protected boolean usesSalt() {
        return resources.getBoolean(R.bool.encrypt_network_data);
    }
    
    protected void showServiceMessage(String msg) {
        // The two arrays are parallel: a display message must sit at the same index as its service
        // message, so both need the same order and length.
        String[] serviceMessages = this.resources.getStringArray(R.array.service_msg_array);
        String[] displayMessages = this.resources.getStringArray(R.array.display_msg_array);
        final String match = LevenshteinDistance.closestMatch(msg, serviceMessages);
        // A closest match equal to the literal string "-1" selects the generic unrecognized
        // message instead.
        String displayMessage = "-1".equals(match)
                ? this.resources.getString(R.string.unrecognized_msg)
                : displayMessages[Arrays.asList(serviceMessages).indexOf(match)];
                
        this.callback.onError(displayMessage);
    }
    
    @Override
    protected void onExchangeError(String msg) {
        final String[] serviceMessages = this.resources.getStringArray(R.array.service_msg_array);
        final String[] displayMessages = this.resources.getStringArray(R.array.display_msg_array);
        
        String match = LevenshteinDistance.closestMatch(msg, serviceMessages);
        String displayMessage = "-1".equals(match) 
                ? this.resources.getString(R.string.unrecognized_msg)
                : displayMessages[Arrays.asList(serviceMessages).indexOf(match)];

        this.callback.onError(displayMessage);
    }

    @Override
    protected void deliverKey(String serial, byte[] key) {
        this.callback.onKeyReceived(serial, key);
    }

    @Override
    protected void finish() {
        this.callback.onComplete();
    }
}
