/*
 * Callback that KeyStore invokes with an operation code (1 after insert, 3 after selection) and a
 * key id.
 */
package com.prirelix.android.token;

public interface KeyChangeListener {
    void onChange(int op, long keyId);
}
