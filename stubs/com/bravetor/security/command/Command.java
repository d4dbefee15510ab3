/*
 * Stand-in for the command library's unwrapped command (com.bravetor.security.command), which is not available here.
 */
package com.bravetor.security.command;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Command {

	private final int commandId;

	private final byte[] payload;

	Command(int commandId, byte[] payload) {
		this.commandId = commandId;
		this.payload = payload;
	}

	public int getCommandId() {
		return this.commandId;
	}

	public InputStream getCommandInputStream() {
		return new ByteArrayInputStream(this.payload);
	}
}
