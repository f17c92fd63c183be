/*
 * Finishes activation once the exchanger has a key: verifyKey turns the server's hex text into
 * bytes, decrypts them when a salt is set, and passes the result to the callback through
 * deliverKey.
 */
package com.pritatix.android.cat;

import android.content.Context;
import android.util.Log;

import com.prirelix.android.token.AppUpdateUtils;
import com.prirelix.android.token.KeyExchangeCallback;

import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.spongycastle.crypto.params.KeyParameter;

public class DownloadKeyWorker extends ActivationWorker {

    public DownloadKeyWorker(Context context, String serial, KeyExchangeCallback callback) {
        super(context, serial, callback);
    }

    @Override
    protected void configureParams(HttpParams params) {
        super.configureParams(params);
        // Every request of this worker carries a fixed User-Agent on top of the parameters the
        // parent sets.
        params.setParameter(CoreProtocolPNames.USER_AGENT, "TokenApp-Android");
    }

    @Override
    protected boolean verifyKey(String keyHex, String serialNumber) {
        byte[] keyData = AppUpdateUtils.hexToBytes(keyHex);
        final byte[] salt = this.getSalt();

        if (salt != null)
        {
            KeyParameter key = new KeyParameter(salt);
            keyData = AppUpdateUtils.decrypt(key, keyData);
            // A null result from decrypt counts as failure: the message goes through the same
            // nearest-match mapping as server errors, and no key is delivered.
            if (keyData == null) {
                Log.e("DownloadKeyWorker",
                        "cannot decrypt the key from server.");
                showServiceMessage(this.resources.getString(R.string.failed_to_decrypt_server_response_key));
                return false;
            }
        }

        this.deliverKey(serialNumber, keyData);

        return true;
    }

}
