/*
 * Stand-in for the platform's service loader (ej.components.dependencyinjection): the implementation of a service
 * is the class named by the system property whose name is the service's class name.
 */
package ej.components.dependencyinjection;

public class ServiceLoader {

	ServiceLoader() {
	}

	/**
	 * @return a new instance of the implementation of service, or null when none is named.
	 */
	public <T> T getService(Class<T> service) {
		String implementation = System.getProperty(service.getName());
		if (implementation == null) {
			return null;
		}
		try {
			return service.cast(Class.forName(implementation).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + implementation, e);
		}
	}
}
