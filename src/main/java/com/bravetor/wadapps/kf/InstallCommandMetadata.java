/*
 * Immutable holder for the identifier and version read from an INSTALL payload.
 */
package com.bravetor.wadapps.kf;

/**
 * The application identifier and version at the head of an INSTALL command payload.
 */
public class InstallCommandMetadata {

	private final String appId;

	private final String appVersion;

	/**
	 * The constructor is package-private, so only code in this package, such as
	 * SignedCommandHelper, creates the holder.
	 */
	InstallCommandMetadata(String appId, String appVersion) {
		this.appId = appId;
		this.appVersion = appVersion;
	}

	public String getAppId() {
		return this.appId;
	}

	public String getAppVersion() {
		return this.appVersion;
	}
}
