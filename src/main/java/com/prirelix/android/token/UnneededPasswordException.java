/*
 * Thrown by OtpKey.generateOtp when a non-challenge key receives a challenge.
 */
package com.prirelix.android.token;

public class UnneededPasswordException extends Exception {
}
