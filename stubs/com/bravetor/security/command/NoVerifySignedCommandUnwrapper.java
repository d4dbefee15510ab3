/*
 * Stand-in for the command library's unwrapper that skips the signature check (com.bravetor.security.command). A
 * wrapped command here is an int command id, an int payload length, the payload, then signature bytes.
 */
package com.bravetor.security.command;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public class NoVerifySignedCommandUnwrapper implements CommandUnwrapper {

	@Override
	public Command unwrapCommand(InputStream wrappedCommand, IProgressMonitor monitor) throws IOException {
		DataInputStream in = new DataInputStream(wrappedCommand);
		try {
			int commandId = in.readInt();
			int length = in.readInt();
			if (length < 0) {
				throw new InvalidCommandFormatException("Negative payload length " + length);
			}
			byte[] payload = new byte[length];
			in.readFully(payload);
			return new Command(commandId, payload);
		} catch (EOFException e) {
			throw new InvalidCommandFormatException("Wrapped command is shorter than its header and payload");
		}
	}
}
