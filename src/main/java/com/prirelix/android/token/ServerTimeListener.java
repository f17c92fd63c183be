/*
 * Receives a server clock difference in seconds, or the error that stopped the measurement.
 */
package com.prirelix.android.token;

public interface ServerTimeListener {
	void onTimeFetched(Object obj, Integer timeDiff);

	void onTimeError(Object obj, Throwable ex);
}
