package com.bravetor.wadapps.kf;

import com.bravetor.security.command.Command;
import com.bravetor.security.command.CommandUnwrapper;
import com.bravetor.security.command.InvalidCommandFormatException;
import com.bravetor.security.command.InvalidSignatureException;
import com.bravetor.wadapps.commons.ApplicationsManagerSigned;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An application storage using signed KF as storage format.
 */
public class SignedFeatureApplicationStorage extends AbstractFeatureApplicationStorage {

	private final Logger logger = Logger.getLogger(SignedFeatureApplicationStorage.class.getName());

	private final String storageId;

	/**
	 * Create a Storage for the given {@link ApplicationsManagerKFStorage} and the given {@link Feature} loaded from
	 * the given {@link Storage}.
	 * 
	 * @param applicationsManager
	 *            the application manager that owns this Storage.
	 * @param loadedFeature
	 *            the kf feature
	 * @param storage
	 *            the storage where to load the Feature.
	 * @param storageId
	 *            the id of the storage.
	 */
	public SignedFeatureApplicationStorage(ApplicationsManagerKFStorage applicationsManager, Feature loadedFeature,
			Storage storage, String storageId) {
		super(applicationsManager, loadedFeature, storage);
		this.storageId = storageId;
	}

	/**
	 * Create a Storage for the given {@link ApplicationsManagerKFStorage}, the given feature id and version and the
	 * given {@link Storage}.
	 * <p>
	 * The feature is yet not loaded.
	 * 
	 * @param applicationsManager
	 *            the application manager that owns this Storage.
	 * @param featureId
	 *            the id of the feature that should be stored in the storage.
	 * @param featureVersion
	 *            the version of the feature that should be stored in the storage.
	 * @param storage
	 *            the storage that should contains the feature.
	 * @param storageId
	 *            the id of the storage.
	 */
	public SignedFeatureApplicationStorage(ApplicationsManagerKFStorage applicationsManager, String featureId,
			String featureVersion, Storage storage, String storageId) {
		super(applicationsManager, featureId, featureVersion, storage);
		this.storageId = storageId;
	}

	@Override
	public String getStorageId() {
		return this.storageId;
	}

	/**
	 * Unwraps a signed command from the storage stream, accepts only the INSTALL command and
	 * builds the feature from its payload.
	 */
	@Override
	protected Feature loadFeatureStream(InputStream storageInputStream, IProgressMonitor monitor)
			throws ApplicationOperationException, InvalidFormatException, IncompatibleFeatureException,
			AlreadyLoadedFeatureException, IOException {
		final CommandUnwrapper commandUnwrapper = ServiceLoaderFactory.getServiceLoader()
				.getService(CommandUnwrapper.class);
		// A missing unwrapper is a platform configuration error rather than a bad application, so
		// it is thrown unchecked.
		if (commandUnwrapper == null) {
			throw new RuntimeException("No SignedCommandDecoder implementation available.");
		}

		// SubMonitor.convert also accepts a null monitor, so callers need not supply one.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		progress.subTask("Unwrapping command");
		Command command = commandUnwrapper.unwrapCommand(storageInputStream, progress);

		// The identifier is checked before the payload is opened, so other command kinds are
		// rejected without reading their content.
		int commandId = command.getCommandId();
		if (commandId != ApplicationsManagerSigned.INSTALL_COMMAND_ID) {
			throw new ApplicationOperationException(
					"Signed Command loaded from " + getStorageId() + " is not an INSTALL command."
							+ " Command Identifier is: " + commandId);
		}

		this.logger.finer("Executing command #" + commandId);

		// The payload stream is closed whether install returns or throws, and its checked failures
		// reach callers as ApplicationOperationException.
		try (InputStream in = command.getCommandInputStream()) {
			progress.subTask("Extracting meta-data");
			// Both steps read the same payload stream in turn, so the metadata must be read before
			// install starts on the remaining bytes.
			SignedCommandHelper.extractInstallMetadata(in);

			// Timing starts after metadata extraction and is logged in finally, so only
			// installation is measured, even when it fails.
			long start = System.currentTimeMillis();
			try {
				progress.subTask("Loading application code");
				return SignedCommandHelper.install(in);
			} finally {
				this.logger.finer("Feature creation took " + (System.currentTimeMillis() - start) + " ms");
			}
		} catch (IOException | InvalidSignatureException | InvalidCommandFormatException e) {
			throw new ApplicationOperationException(e);
		}
	}
}
