/*
 * Pairs an update with its download dialog as one task result.
 */
package com.prirelix.android.token;

import android.app.Dialog;

public class DialogHolder {
	final AppUpdateBase owner; 
	UpdateInfo info;
	Dialog dialog;

	public DialogHolder(AppUpdateBase owner) {
		super();
		this.owner = owner;
	}
}
