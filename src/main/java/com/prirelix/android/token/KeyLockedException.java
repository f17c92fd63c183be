/*
 * Thrown by OtpKey.getKeyBytes when an encrypted key has not been unlocked.
 */
package com.prirelix.android.token;

public class KeyLockedException extends Exception {
}
