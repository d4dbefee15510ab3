/*
 * Stand-in for the platform's application lifecycle listener (ej.wadapps.admin), which is not available here.
 */
package ej.wadapps.admin;

public interface ApplicationLifecycleListener {

	void stateChanged(Application application);
}
