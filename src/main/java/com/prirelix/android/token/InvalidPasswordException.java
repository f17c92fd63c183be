/*
 * Checked exception that OtpKey.unlockWithPassword throws when no key can be derived from a
 * password.
 */
package com.prirelix.android.token;

public class InvalidPasswordException extends Exception {
}
