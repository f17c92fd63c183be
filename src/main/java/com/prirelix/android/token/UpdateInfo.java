/*
 * The version, message, download URL and MIME type of an offered update, tied to its owner.
 */
package com.prirelix.android.token;

public class UpdateInfo {
	final AppUpdateBase owner; 
	public String version;
	public String message;
	public String downloadUrl;
	public String mimeType;
	
	public UpdateInfo(AppUpdateBase owner) {
		super();
		this.owner = owner;
	}
}
