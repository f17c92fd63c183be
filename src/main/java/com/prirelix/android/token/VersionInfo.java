/*
 * Read-only values: a time slice, a length, a character set and a mode flag.
 */
package com.prirelix.android.token;

public interface VersionInfo {
	int getTimeSlice();
	int getOtpLength();
	String getOtpChars();
	boolean isChaMode();
}
