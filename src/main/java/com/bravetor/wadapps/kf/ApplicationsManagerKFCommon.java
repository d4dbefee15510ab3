/*
 * Keeps the applications this manager has loaded in a map keyed by their kernel module. The map
 * keeps insertion order, so listings come out in the order applications were added. Every access
 * to the map goes through a synchronized method, so registering, dropping, looking up and listing
 * all share one lock, the manager itself. ModuleApplication is the common base of those
 * applications; it carries a module that may be null while the application is not loaded.
 */
package com.bravetor.wadapps.kf;

import com.bravetor.wadapps.commons.ApplicationsManagerSigned;

import ej.kf.Module;
import ej.wadapps.admin.Application;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the applications managers that rely on <code>Kernel Feature</code> API: keeps the loaded applications by
 * their module.
 */
public abstract class ApplicationsManagerKFCommon extends ApplicationsManagerSigned {

	/**
	 * The loaded applications, by module.
	 */
	private final Map<Module, ModuleApplication<?>> applications = new LinkedHashMap<>();

	/**
	 * Keeps an application as the one of a module.
	 * 
	 * @param module
	 *            the module of the application.
	 * @param application
	 *            the application.
	 */
	protected synchronized void putApplication(Module module, ModuleApplication<?> application) {
		// A module already present keeps its place in the order, and its old application is
		// replaced by the new one.
		this.applications.put(module, application);
	}

	/**
	 * Forgets the application of a module.
	 * 
	 * @param module
	 *            the module to forget.
	 */
	protected synchronized void removeModule(Module module) {
		// Removing a module that was never put does nothing.
		this.applications.remove(module);
	}

	/**
	 * Gets the application of a module.
	 * 
	 * @param module
	 *            the module.
	 * @return the application of the module, or <code>null</code> if none.
	 */
	protected synchronized ModuleApplication<?> getApplication(Module module) {
		return this.applications.get(module);
	}

	/**
	 * Tells whether a loaded application has the given identifier and version.
	 * 
	 * @param name
	 *            the application identifier.
	 * @param version
	 *            the application version.
	 * @return <code>true</code> if such an application is loaded; <code>false</code> otherwise.
	 */
	protected synchronized boolean findModule(String name, String version) {
		// Scans the loaded applications in turn; both identifier and version must match, so the
		// same identifier at another version gives false.
		for (Application application : this.applications.values()) {
			if (application.getIdentifier().equals(name) && application.getVersion().equals(version)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.ApplicationsManager#getInstalledApplications()
	 */
	@Override
	public synchronized Application[] getInstalledApplications() {
		// Returns a snapshot in module insertion order, so later puts and removes don't change the
		// returned array. With nothing loaded, the array is empty.
		return this.applications.values().toArray(new Application[this.applications.size()]);
	}

	/**
	 * An application that holds its module.
	 * 
	 * @param <T>
	 *            the type of the module.
	 */
	public abstract static class ModuleApplication<T extends Module> implements Application {

		/**
		 * The module of this application, <code>null</code> when it is not loaded.
		 */
		private T module;

		/**
		 * Constructor.
		 * 
		 * @param module
		 *            the module of this application, or <code>null</code>.
		 */
		protected ModuleApplication(T module) {
			this.module = module;
		}

		/**
		 * Returns null while the application has no loaded module, so callers that use the module
		 * must check first.
		 */
		public T getModule() {
			return this.module;
		}

		/**
		 * Replaces the module, null included, without touching the manager's map. The application
		 * therefore stays filed there under the module it was put with.
		 */
		public void setModule(T module) {
			this.module = module;
		}
	}
}
