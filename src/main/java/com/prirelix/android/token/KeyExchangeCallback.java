package com.prirelix.android.token;

public abstract interface KeyExchangeCallback {
    public abstract void onKeyReceived(String label, byte[] encryptedKey);

    public abstract void onError(String message);

    public abstract void onComplete();
}
