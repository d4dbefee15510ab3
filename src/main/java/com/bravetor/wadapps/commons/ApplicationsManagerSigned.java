/*
 * Runs a wrapped signed command in fixed steps. First the subclass prepares the raw stream. Then
 * the CommandUnwrapper service turns it into a Command, and an INSTALL command's payload is split
 * into its metadata and feature code for installSignedFeature. For a persistent command,
 * postProcess then gets status 1 on success, or -1 when an IOException,
 * ApplicationOperationException or RuntimeException escapes, so the subclass can keep or drop what
 * it prepared. A non-persistent command never reaches postProcess.
 */
package com.bravetor.wadapps.commons;

import com.bravetor.security.command.Command;
import com.bravetor.security.command.CommandUnwrapper;
import com.bravetor.wadapps.kf.InstallCommandMetadata;
import com.bravetor.wadapps.kf.SignedCommandHelper;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.wadapps.admin.ApplicationOperationException;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An applications manager that also executes wrapped signed commands.
 */
public abstract class ApplicationsManagerSigned extends ApplicationsManagerCommon {

	/**
	 * Identifier of the INSTALL command.
	 */
	public static final int INSTALL_COMMAND_ID = 0;

	/**
	 * Executes a wrapped signed command. Only the INSTALL command is supported.
	 * 
	 * @param wrappedCommandInputStream
	 *            the wrapped command.
	 * @param persistent
	 *            if true, the command is kept in storage.
	 * @param streamLength
	 *            the length of the wrapped command.
	 * @param monitor
	 *            the progress monitor; can be <code>null</code>.
	 * @throws IOException
	 *             if an error occurs while reading the command.
	 * @throws ApplicationOperationException
	 *             if the command is not supported or fails.
	 */
	public void executeWrappedCommand(InputStream wrappedCommandInputStream, boolean persistent, int streamLength,
			IProgressMonitor monitor) throws IOException, ApplicationOperationException {
		// Unknown until the command is unwrapped.
		int commandId = -1;
		// The prepared stream is closed by this try before postProcess runs, on both the success
		// and the failure path.
		try (InputStream in = preProcessWrappedCommand(wrappedCommandInputStream, persistent, streamLength, monitor)) {
			// The unwrapper is looked up on every call rather than kept, so it follows the service
			// configuration in force at the time of the call.
			CommandUnwrapper unwrapper = ServiceLoaderFactory.getServiceLoader().getService(CommandUnwrapper.class);
			Command command = unwrapper.unwrapCommand(in, monitor);
			// The id is recorded before it is checked, so a refused command still reports its own
			// id to postProcess. The id stays -1 only when preProcessWrappedCommand or
			// unwrapCommand fails.
			commandId = command.getCommandId();
			if (commandId != INSTALL_COMMAND_ID) {
				throw new ApplicationOperationException("Unsupported command " + commandId);
			}
			// One stream serves both steps: extractInstallMetadata reads the two strings off its
			// head, and installSignedFeature receives the same stream positioned at the feature
			// code.
			try (InputStream payload = command.getCommandInputStream()) {
				installSignedFeature(SignedCommandHelper.extractInstallMetadata(payload), payload);
			}
		} catch (IOException | ApplicationOperationException | RuntimeException e) {
			if (persistent) {
				postProcess(commandId, -1);
			}
			throw e;
		}
		// This is reached only when nothing was thrown, so status 1 always follows a completed
		// install.
		if (persistent) {
			postProcess(commandId, 1);
		}
	}

	/**
	 * Prepares a wrapped command before it is unwrapped.
	 * 
	 * @return the stream to unwrap the command from.
	 */
	protected abstract InputStream preProcessWrappedCommand(InputStream wrappedCommandInputStream, boolean persistent,
			int streamLength, IProgressMonitor monitor) throws IOException;

	/**
	 * Installs the feature of an INSTALL command.
	 */
	protected abstract void installSignedFeature(InstallCommandMetadata installCommandMetadata,
			InputStream commandInputStream) throws IOException, ApplicationOperationException;

	/**
	 * Ends a persistent command: status 1 on success, -1 on failure.
	 */
	protected abstract void postProcess(int commandId, int status) throws IOException, ApplicationOperationException;
}
