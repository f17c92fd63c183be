/*
 * Receives keys forwarded by NetworkKeyExchanger.deliverKey and the onComplete call that ends each
 * exchange run.
 */
package com.prirelix.android.token;

public interface KeyExchangeCallback {
    void onKeyReceived(String label, byte[] encryptedKey);

    void onError(String message);

    void onComplete();
}
