/*
 * Stand-in for the command library's unwrapper interface (com.bravetor.security.command), which is not available
 * here.
 */
package com.bravetor.security.command;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface CommandUnwrapper {

	Command unwrapCommand(InputStream wrappedCommand, IProgressMonitor monitor) throws IOException;
}
