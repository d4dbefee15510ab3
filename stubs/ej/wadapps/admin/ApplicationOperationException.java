/*
 * Stand-in for the platform's exception of the same name (ej.wadapps.admin), which is not available here.
 */
package ej.wadapps.admin;

public class ApplicationOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationOperationException() {
		super();
	}

	public ApplicationOperationException(String message) {
		super(message);
	}

	public ApplicationOperationException(Throwable cause) {
		super(cause);
	}
}
