/*
 * Stand-in for the command library's exception of the same name (com.bravetor.security.command), unchecked here.
 */
package com.bravetor.security.command;

public class InvalidCommandFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidCommandFormatException(String message) {
		super(message);
	}
}
