package com.bravetor.wadapps.commons;

import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.admin.ApplicationsManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * An applications manager that installs unsigned applications.
 */
public abstract class ApplicationsManagerCommon implements ApplicationsManager {

	/**
	 * Installs an application from the stream of feature binary code without signature verification.
	 * 
	 * @param inputStream
	 *            the feature data stream
	 * @param applicationIdentifier
	 *            the application URI
	 * @param applicationVersion
	 *            the application version
	 * @return the installed application
	 * @throws IOException
	 *             if an error occurs while reading the stream.
	 * @throws ApplicationOperationException
	 *             if the application cannot be installed.
	 */
	public abstract Application installUnsignedFeature(InputStream inputStream, String applicationIdentifier,
			String applicationVersion) throws IOException, ApplicationOperationException;
}
