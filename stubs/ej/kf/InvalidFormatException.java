/*
 * Stand-in for the device kernel's exception of the same name (ej.kf).
 */
package ej.kf;

public class InvalidFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidFormatException(String message) {
		super(message);
	}
}
