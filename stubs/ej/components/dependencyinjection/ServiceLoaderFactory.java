/*
 * Stand-in for the platform's service registry (ej.components.dependencyinjection), which is not available here.
 */
package ej.components.dependencyinjection;

public class ServiceLoaderFactory {

	private static final ServiceLoader SERVICE_LOADER = new ServiceLoader();

	private ServiceLoaderFactory() {
	}

	public static ServiceLoader getServiceLoader() {
		return SERVICE_LOADER;
	}
}
