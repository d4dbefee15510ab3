/*
 * Stand-in for the platform's applications manager interface (ej.wadapps.admin), which is not available here.
 */
package ej.wadapps.admin;

public interface ApplicationsManager {

	Application[] getInstalledApplications();

	void addApplicationLifecycleListener(ApplicationLifecycleListener appLifecycleListener);

	void removeApplicationLifecycleListener(ApplicationLifecycleListener appLifecycleListener);
}
