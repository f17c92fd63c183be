/*
 * Runs one key exchange with a server on its own thread: run calls exchange and then finish, which
 * reports onComplete to the callback whether or not a key arrived. exchange takes a URI from the
 * uri provider and makes up to two HTTP GET attempts through fetchKey, which reads the first
 * response line, classifies it with checkResponse and, when an sn header is present, hands line
 * and serial to the subclass's verifyKey. Subclasses supply verifyKey and onExchangeError, may
 * enable a per-instance random salt, and pass keys on through deliverKey. The uri provider must be
 * set before start.
 */
package com.prirelix.android.token;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class NetworkKeyExchanger extends Thread {
    protected KeyExchangeCallback callback;
    KeyExchangeUriProvider uriProvider=null;
    private byte[] salt = null;
    /**
     * Set by checkResponse on an error: reply and never cleared, so it blocks further retries for
     * the rest of this instance's life.
     */
    protected boolean serverError = false;
    boolean aborted = false;

    public NetworkKeyExchanger(KeyExchangeCallback callback) {
        this.callback = callback;
    }

    protected boolean usesSalt() {
        return false;
    }

    protected boolean isAborted() {
        return aborted;
    }

    /**
     * Creates the salt lazily and keeps it, so all calls on one instance return the same 16 random
     * bytes; returns null unless usesSalt is overridden to return true.
     */
    protected byte[] getSalt() {
        if (!usesSalt()) {
            return null;
        }
        if (salt == null) {
            salt = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
        }
        return salt;
    }

    protected void finish() {
        callback.onComplete();
    }

    /**
     * Final, so the exchange-then-finish order cannot be overridden; finish runs after exchange on
     * success and failure alike, since exchange catches every Exception.
     */
    public final void run() {
        exchange();
        finish();
    }

    /**
     * Returns true only when verifyKey accepts the reply; a bad first line, a missing sn header or
     * a rejection all return false, letting exchange retry.
     */
    protected boolean fetchKey(HttpClient client, URI uri) throws ClientProtocolException, IOException {
        HttpGet httpGet = new HttpGet(uri);
        HttpResponse response = client.execute(httpGet);

        BufferedReader reader = null;

        String line;
        String serial;

        try {
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            // Only the first line of the body is read; trimming keeps leading or trailing
            // whitespace from affecting the prefix checks and the key passed to verifyKey.
            line = reader.readLine();
            if (line != null)
                line = line.trim();
            if (checkResponse(line)) {
                Header[] sns = response.getHeaders("sn");
                // Only the first sn header is used; if none is present, serial stays null and the
                // attempt fails below.
                serial = sns.length > 0 ? sns[0].getValue() : null;
            } else {
                if (serverError) {
                    Log.e("NetworkKeyExchangerBase", "server gave error response: " + line);
                } else {
                    Log.w("NetworkKeyExchangerBase", "got error response: " + line);
                }
                return false;
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        if (serial == null) {
            return false;
        }
        return verifyKey(line, serial);
    }

    protected void configureParams(HttpParams params) {
        HttpConnectionParams.setConnectionTimeout(params, 3000);
    }

    protected void exchange() {
        try {
            // A null uriProvider throws NullPointerException here, which the final catch turns
            // into an error report.
            URI uri=uriProvider.getUri();

            HttpParams params = new BasicHttpParams();
            configureParams(params);
            DefaultHttpClient client = new DefaultHttpClient(params);
            Log.d("NetworkKeyExchangerBase", "uri ---->" + uri.toString());
            // Two attempts at most; an error: reply or an abort ends the loop early, while a null,
            // markup or unverified reply is tried once more.
            for (int i = 0; i < 2; i++) {
                if (fetchKey(client, uri)) {
                    Log.v("NetworkKeyExchangerBase", "net get/put key successfully.");
                    return;
                }
                if (serverError) {
                    break;
                }
                if (isAborted()) {
                    break;
                }

            }

        } catch (IOException e) {
            Log.w("NetworkKeyExchangerBase", "cannot get/put key from server.", e);

        } catch (URISyntaxException e) {
            Log.e("NetworkKeyExchangerBase", "cannot get/put key from server.", e);

        } catch (Exception e) {
            Log.e("NetworkKeyExchangerBase", "cannot get/put key from server.", e);
        }
        // Reached on every failed path, so a server error is reported twice: first with the
        // server's own text from checkResponse, then with this generic message.
        onExchangeError("error:fail get key");
        Log.v("NetworkKeyExchangerBase", "failed to get/put key.");
    }

    protected abstract boolean verifyKey(String key, String serial);

    /**
     * A missing or empty line reports error:bad response on each attempt, and only an error:
     * prefix marks a server error; the English locale keeps lowercasing independent of device
     * language, so ERROR:locked sets serverError and forwards that text.
     */
    protected boolean checkResponse(String response) {
        boolean success = false;
        if (response == null || response.length() == 0) {
            onExchangeError("error:bad response");
        } else if (response.startsWith("<")) {
            // markup (e.g. an HTML page) is neither a key nor a server error
        } else if (response.toLowerCase(Locale.ENGLISH).startsWith("error:")) {
            serverError = true;
            onExchangeError(response);
        } else {
            success = true;
        }

        return success;
    }

    public void setUriProvider(KeyExchangeUriProvider uriProvider) {
        this.uriProvider = uriProvider;
    }

    protected void deliverKey(String label, byte[] encryptedKey) {
        callback.onKeyReceived(label, encryptedKey);
    }

    protected abstract void onExchangeError(String message);
}
