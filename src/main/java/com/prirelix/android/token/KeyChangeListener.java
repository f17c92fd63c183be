package com.prirelix.android.token;

public abstract interface KeyChangeListener {
    public abstract void onChange(int op, long keyId);
}
