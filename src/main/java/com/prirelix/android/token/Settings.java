/*
 * Read and write access to an enabled flag, a count, a limit and a position.
 */
package com.prirelix.android.token;

public interface Settings {
	void setEnabled(boolean enabled);
	boolean isEnabled();

	void setCount(int count);
	int getCount();

	void setPosition(int pos);

	void setLimit(int limit);
	int getLimit();
}
