/*
 * Stand-in for the device kernel's exception of the same name (ej.kf).
 */
package ej.kf;

public class AlreadyLoadedFeatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyLoadedFeatureException(String message) {
		super(message);
	}
}
