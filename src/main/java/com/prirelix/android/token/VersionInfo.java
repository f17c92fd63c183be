package com.prirelix.android.token;

public interface VersionInfo {
	int getMinVersionCode();
	int getMaxVersionCode();
	String getVersionName();
	boolean isForceUpdate();
}
