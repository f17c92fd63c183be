/*
 * Thrown by OtpKey.generateOtp when a challenge-mode key receives no challenge.
 */
package com.prirelix.android.token;

public class MissingPasswordException extends Exception {
}
