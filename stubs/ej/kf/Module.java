/*
 * Stand-in for the device kernel's module type (ej.kf), which is not available here.
 */
package ej.kf;

/**
 * A unit of code known to the kernel: the kernel itself or one of its features.
 */
public class Module {

	private final String name;

	private final String version;

	Module(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return this.name;
	}

	public String getVersion() {
		return this.version;
	}
}
