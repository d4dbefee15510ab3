/*
 * Stand-in for the platform's application interface (ej.wadapps.admin), which is not available here.
 */
package ej.wadapps.admin;

import org.eclipse.core.runtime.IProgressMonitor;

public interface Application {

	enum State {
		INSTALLED, STARTED, UNINSTALLED
	}

	String getIdentifier();

	String getVersion();

	State getState();

	void start() throws IllegalStateException, ApplicationOperationException;

	void start(IProgressMonitor monitor)
			throws IllegalStateException, SecurityException, ApplicationOperationException;

	void stop() throws IllegalStateException, ApplicationOperationException;

	void uninstall() throws IllegalStateException, ApplicationOperationException;
}
