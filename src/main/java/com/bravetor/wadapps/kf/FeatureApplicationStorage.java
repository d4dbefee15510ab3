package com.bravetor.wadapps.kf;

import ej.io.progress.ProgressInputStream;
import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.wadapps.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Represents an application that is an unsigned feature.
 */
class FeatureApplicationStorage extends AbstractFeatureApplicationStorage {

	/** Logger */
	private final Logger logger = Logger.getLogger(FeatureApplicationStorage.class.getName());

	/**
	 * Construct a new instance from an existing store.
	 * 
	 * @param applicationsManager
	 *            the application manager to handle this instance
	 * @param id
	 *            the id of the feature
	 * @param version
	 *            the version of the feature
	 * @param storage
	 *            the storage to handle the feature
	 */
	FeatureApplicationStorage(ApplicationsManagerKFStorage applicationsManager, String id, String version,
			Storage storage) {
		// Starts as INSTALLED with no feature attached. The code is read from storage on start.
		super(applicationsManager, id, version, storage);
	}

	/**
	 * Construct a new instance given its feature.
	 * 
	 * @param applicationsManager
	 *            the application manager to handle this instance
	 * @param feature
	 *            the feature for this application
	 * @param storage
	 *            the storage service to handle the feature
	 */
	public FeatureApplicationStorage(ApplicationsManagerKFStorage applicationsManager, Feature feature,
			Storage storage) {
		super(applicationsManager, feature, storage);
	}

	@Override
	public String getStorageId() {
		// Same derivation as install() uses when storing, for example "feature-3-app-1.0.fo", so
		// the two names always match.
		return ApplicationsManagerKFStorage.getApplicationStorageIdentifier(this.id, this.version);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bravetor.wadapps.kf.AbstractFeatureApplicationStorage#loadFeatureStream(java.io.InputStream,
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected Feature loadFeatureStream(InputStream in, IProgressMonitor monitor) throws IOException,
			InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException {
		long start = System.currentTimeMillis();

		try {
			// The progress total is whatever in.available() reports before reading starts.
			try (InputStream progressStream = new ProgressInputStream(in, in.available(), monitor)) {
				this.logger.finer("Create feature for " + getIdentifier());
				return Kernel.install(progressStream);
			}
		} finally {
			// Runs in a finally block, so the time is logged when the install fails as well.
			this.logger.finer("Feature creation took " + (System.currentTimeMillis() - start) + " ms");
		}
	}

}
