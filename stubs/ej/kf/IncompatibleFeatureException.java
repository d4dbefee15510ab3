/*
 * Stand-in for the device kernel's exception of the same name (ej.kf).
 */
package ej.kf;

public class IncompatibleFeatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncompatibleFeatureException(String message) {
		super(message);
	}
}
