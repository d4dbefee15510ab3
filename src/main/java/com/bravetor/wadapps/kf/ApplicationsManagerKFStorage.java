package com.bravetor.wadapps.kf;

import com.bravetor.security.command.Command;
import com.bravetor.security.command.CommandUnwrapper;
import com.bravetor.security.command.InvalidCommandFormatException;
import com.bravetor.security.command.InvalidSignatureException;
import com.bravetor.security.command.NoVerifySignedCommandUnwrapper;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.io.progress.ProgressInputStream;
import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.FeatureStateListener;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationLifecycleListener;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementation of the {@link ApplicationsManager} interface which relies on <code>Kernel Feature</code> API.
 */
public class ApplicationsManagerKFStorage extends ApplicationsManagerKFCommon implements FeatureStateListener {

	/**
	 * Separator character used in
	 * {@link ApplicationsManagerKFStorage#getApplicationStorageIdentifier(String, String)}.
	 */
	private static final char SEPARATOR = '-';

	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(ApplicationsManagerKFStorage.class.getName());

	/**
	 * Prefix of the storage identifiers of features.
	 */
	private static final String FEATURE_PREFIX_ID = "feature";

	/**
	 * A counter to generate an identifier for a signed feature object.
	 */
	private static Integer counter = new Integer(0);

	/**
	 * A temporary file identifier to perform operation (provisioning).
	 */
	private static final String TMP_FILE = "TMP_feature";

	/**
	 * The storage implementation to load and store features.
	 */
	private final Storage storage;

	/**
	 * The listeners that must be fired.
	 */
	private final List<ApplicationLifecycleListener> listeners;

	/**
	 * The applications that where not loaded yet.
	 */
	private List<Application> notLoadedApplications;

	/**
	 * The executor used to fire the listeners.
	 */
	private final Executor executor;

	/**
	 * Construct an ApplicationsManagerKFStorage.
	 */
	public ApplicationsManagerKFStorage() {
		// Without an Executor the constructor fails, because every lifecycle notification goes
		// through it.
		Kernel.addFeatureStateListener(this);
		this.listeners = new ArrayList<>(2);
		this.storage = ServiceLoaderFactory.getServiceLoader().getService(Storage.class);
		this.executor = ServiceLoaderFactory.getServiceLoader().getService(Executor.class);
		if (this.executor == null) {
			throw new RuntimeException("Cannot find an implementation of " + Executor.class);
		}
	}

	/**
	 * Installs an application from the stream of feature binary code without signature verification.
	 * 
	 * @param inputStream
	 *            the feature data stream
	 * @param applicationIdentifier
	 *            the application URI
	 * @param applicationVersion
	 *            the application version
	 * @param store
	 *            if true, store the application.
	 * @return the installed application
	 * @throws IOException
	 *             if an error occurs while reading the stream.
	 * @throws ApplicationOperationException
	 *             if the feature with same name and version is already installed.
	 */
	private Application install(InputStream inputStream, String applicationIdentifier, String applicationVersion,
			boolean store) throws IOException, ApplicationOperationException {
		Kernel.enter();

		// Duplicate application identifier and version
		applicationIdentifier = new String(applicationIdentifier);
		// The copies are made after Kernel.enter(), so the strings kept by the application are
		// created in the kernel context.
		applicationVersion = new String(applicationVersion);

		// findModule() runs initialize(), so stored applications that are not loaded also count as
		// duplicates. After this check, notLoadedApplications is non-null.
		if (findModule(applicationIdentifier, applicationVersion)) {
			throw new ApplicationOperationException(
					"Already loaded feature " + applicationIdentifier + " " + applicationVersion);
		}

		String storageID = getApplicationStorageIdentifier(applicationIdentifier, applicationVersion);

		// When store is false, the data must already be stored under storageID, because the
		// feature is loaded from storage and not from inputStream.
		if (store) {
			this.storage.store(storageID, inputStream);
		}

		FeatureApplicationStorage featureApp = new FeatureApplicationStorage(this, applicationIdentifier,
				applicationVersion, this.storage);

		// Invalid format or already loaded keeps the stored copy and lists the application as not
		// loaded. An IOException propagates with the stored copy kept.
		try {
			Feature feature = featureApp.loadFeature0(null);
			featureApp.setModule(feature);
			super.putApplication(feature, featureApp);
		} catch (InvalidFormatException | AlreadyLoadedFeatureException e) {
			// Kept as a not loaded application
			this.notLoadedApplications.add(featureApp);
		} catch (IncompatibleFeatureException e) {
			// If we could not load due to incompatibility issues, remove the feature from the store.
			this.storage.remove(storageID);
			throw new ApplicationOperationException(e);
		}
		fireApplication(featureApp);
		return featureApp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bravetor.wadapps.commons.ApplicationsManagerCommon#installUnsignedFeature(java.io.InputStream,
	 * java.lang.String, java.lang.String)
	 */
	public Application installUnsignedFeature(final InputStream inputStream, String applicationIdentifier,
			String applicationVersion) throws IOException, ApplicationOperationException {
		return install(inputStream, applicationIdentifier, applicationVersion, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.ApplicationsManager#addApplicationLifecycleListener(ej.wadapps.admin.
	 * ApplicationLifecycleListener)
	 */
	public synchronized void addApplicationLifecycleListener(ApplicationLifecycleListener appLifecycleListener) {
		// Removing first keeps a listener registered at most once. Listeners are compared by
		// identity.
		removeApplicationLifecycleListener(appLifecycleListener);
		Kernel.enter();
		this.listeners.add(appLifecycleListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.ApplicationsManager#removeApplicationLifecycleListener(ej.wadapps.admin.
	 * ApplicationLifecycleListener)
	 */
	public synchronized void removeApplicationLifecycleListener(ApplicationLifecycleListener appLifecycleListener) {
		Kernel.enter();
		Iterator<ApplicationLifecycleListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			if (it.next() == appLifecycleListener) {
				it.remove();
			}
		}
	}

	/**
	 * Fires the listeners.
	 * 
	 * @param application
	 *            the application to fire the listeners with.
	 */
	void fireApplication(final Application application) {
		Kernel.enter();
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs later on the executor. The listener array is copied then, under the manager's
				// lock, so changes to the list during notification don't affect this loop. Listeners
				// read the application's state at run time, which may have changed since it was fired.
				ApplicationLifecycleListener[] listeners;
				synchronized (ApplicationsManagerKFStorage.this) {
					listeners = ApplicationsManagerKFStorage.this.listeners.toArray(
							new ApplicationLifecycleListener[ApplicationsManagerKFStorage.this.listeners.size()]);
				}
				for (ApplicationLifecycleListener listener : listeners) {
					listener.stateChanged(application);
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.ApplicationsManager#getInstalledApplications()
	 */
	@Override
	public Application[] getInstalledApplications() {
		// The store is scanned lazily on first use.
		initialize();
		Application[] loadedApplications = super.getInstalledApplications();
		Application[] notLoadedApplications = this.notLoadedApplications
				.toArray(new Application[this.notLoadedApplications.size()]);
		// When either list is empty, the other array is returned without copying.
		if (loadedApplications.length == 0) {
			return notLoadedApplications;
		} else if (notLoadedApplications.length == 0) {
			return loadedApplications;
		} else {
			Application[] allInstalledApplications = new Application[loadedApplications.length
					+ notLoadedApplications.length];
			System.arraycopy(loadedApplications, 0, allInstalledApplications, 0, loadedApplications.length);
			System.arraycopy(notLoadedApplications, 0, allInstalledApplications, loadedApplications.length,
					notLoadedApplications.length);
			return allInstalledApplications;
		}
	}

	/**
	 * Initializes the application manager from the store.
	 */
	private synchronized void initialize() {
		Kernel.enter();

		// A non-null list marks initialization as done. If reading the ids fails, the list stays
		// empty and the store is not scanned again.
		if (this.notLoadedApplications != null) {
			return;
		}

		this.notLoadedApplications = new ArrayList<>();

		String[] ids;
		try {
			ids = this.storage.getIds();
		} catch (IOException e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
			return;
		}
		for (String storageId : ids) {
			// Only ids starting with "feature" are applications. The temporary "TMP_feature" entry
			// does not match.
			if (storageId.startsWith(FEATURE_PREFIX_ID)) {
				AbstractFeatureApplicationStorage app = null;
				// Unsigned features (.fo)
				if (storageId.endsWith(".fo")) {
					// Identifier and version are read from the storage id.
					String applicationIdentifier = getApplicationIdentifier(storageId);
					String applicationVersion = getApplicationVersion(storageId);
					app = new FeatureApplicationStorage(this, applicationIdentifier, applicationVersion, this.storage);
				} else if (storageId.endsWith(".sfo")) {
					// Signed features (.sfo)
					CommandUnwrapper commandUnwrapper = new NoVerifySignedCommandUnwrapper();
					InstallCommandMetadata installCommandMetadata = null;
					try (InputStream featureFile = this.storage.load(storageId);) {
						Command command = commandUnwrapper.unwrapCommand(featureFile, null);
						try (InputStream stream = command.getCommandInputStream();) {
							installCommandMetadata = SignedCommandHelper.extractInstallMetadata(stream);
						}

						if (installCommandMetadata == null) {
							// This RuntimeException is not caught below, so it ends
							// initialization. Later calls return early because the list is already
							// set.
							throw new RuntimeException("installCommandMetadata not extracted.");
						}
						String applicationIdentifier = installCommandMetadata.getAppId();
						String applicationVersion = installCommandMetadata.getAppVersion();
						app = new SignedFeatureApplicationStorage(this, applicationIdentifier, applicationVersion,
								this.storage, storageId);

					} catch (IOException | InvalidCommandFormatException e) {
						// An unreadable signed file is skipped, and the remaining ids are still
						// scanned.
						LOGGER.warning(storageId + " does not respect SFO design.");
					}
				} else {
					LOGGER.warning(storageId + " does not respect naming convention (suffix != fo or sfo).");
				}
				if (app != null) {
					this.notLoadedApplications.add(app);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bravetor.wadapps.kf.ApplicationsManagerKFCommon#putApplication(ej.kf.Module,
	 * com.bravetor.wadapps.kf.ApplicationsManagerKFCommon.ModuleApplication)
	 */
	@Override
	protected synchronized void putApplication(Module module, ModuleApplication<?> application) {
		this.notLoadedApplications.remove(application);
		super.putApplication(module, application);
	}

	/**
	 * Removes an application as an installed application.
	 * 
	 * @param application
	 *            the module application to remove.
	 */
	protected synchronized void removeApplication(ModuleApplication<Feature> application) {
		super.removeModule(application.getModule());
		// A stopped application goes back to the not-loaded list.
		this.notLoadedApplications.add(application);
	}

	/**
	 * Removes an application as an installed application and also from the list of application that have not been
	 * loaded.
	 * 
	 * @param application
	 *            the application to remove
	 */
	synchronized void uninstallApplication(ModuleApplication<Feature> application) {
		super.removeModule(application.getModule());
		// Uninstalling drops the application from both the loaded and the not-loaded sets.
		this.notLoadedApplications.remove(application);
	}

	/**
	 * Uninstalls the stopped applications.
	 */
	void unloadStoppedApplications() {
		// Every element added to this list is an AbstractFeatureApplicationStorage, so the cast
		// holds. Only features still in the kernel's INSTALLED state are uninstalled. Their
		// applications stay listed and reload from storage on their next start.
		for (Application application : this.notLoadedApplications) {
			AbstractFeatureApplicationStorage featureApplication = (AbstractFeatureApplicationStorage) application;
			Feature feature = featureApplication.getModule();
			if ((feature != null) && feature.getState().equals(Feature.State.INSTALLED)) {
				featureApplication.uninstallFeature();
			}
		}
	}

	/**
	 * Tries to find if an application named id in the specified version is installed.
	 * 
	 * @param name
	 *            the application identifier.
	 * @param version
	 *            the application version.
	 * @return <code>true</code> if an application named id in the specified version is installed; <code>false</code>
	 *         otherwise.
	 */
	@Override
	protected synchronized boolean findModule(String name, String version) {
		// Loaded modules are checked first. The store is scanned only when they don't match.
		if (super.findModule(name, version)) {
			return true;
		}

		initialize();

		for (Application application : this.notLoadedApplications) {
			if (application.getIdentifier().equals(name) && application.getVersion().equals(version)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Creates a feature application containing the specified feature.
	 * 
	 * @param feature
	 *            the feature to put as module.
	 * @return the created feature application.
	 */
	protected FeatureApplicationCommon createFeatureApplication(Feature feature) {
		Kernel.enter();
		return new FeatureApplicationStorage(this, feature, this.storage);
	}

	/**
	 * Retrieve the identifier to retrieve persistent copy of application.
	 * 
	 * @param applicationIdentifier
	 *            the application identifier.
	 * @param applicationVersion
	 *            the application version.
	 * @return the identifier to retrieve persistent copy of application.
	 */
	static String getApplicationStorageIdentifier(String applicationIdentifier, String applicationVersion) {
		// Example: identifier "app" and version "1.0" give "feature-3-app-1.0.fo". The length
		// field lets the identifier contain the separator.
		return FEATURE_PREFIX_ID + SEPARATOR + applicationIdentifier.length() + SEPARATOR + applicationIdentifier
				+ SEPARATOR + applicationVersion + ".fo";
	}

	/**
	 * Retrieve the application identifier from the storage application identifier.
	 * 
	 * @param applicationStorageIdentifier
	 *            the storage application identifier.
	 * @return the application identifier.
	 */
	static String getApplicationIdentifier(String applicationStorageIdentifier) {
		// For "feature-3-app-1.0.fo": the length starts at 8 and ends at the '-' at 9, giving "3".
		// The identifier spans 10 to 13, giving "app". Integer.decode would read a leading 0 as
		// octal, but getApplicationStorageIdentifier never writes one.
		int applicationIdentifierLengthBegin = FEATURE_PREFIX_ID.length() + 1;
		int applicationIdentifierLengthEnd = applicationStorageIdentifier.indexOf(SEPARATOR,
				applicationIdentifierLengthBegin);
		String applicationIdentifierLengthString = applicationStorageIdentifier
				.substring(applicationIdentifierLengthBegin, applicationIdentifierLengthEnd);
		int applicationIdentifierLength = Integer.decode(applicationIdentifierLengthString);
		int applicationIdentifierBegin = 1 + applicationIdentifierLengthEnd;
		int applicationIdentifierEnd = 1 + applicationIdentifierLengthEnd + applicationIdentifierLength;
		return applicationStorageIdentifier.substring(applicationIdentifierBegin, applicationIdentifierEnd);
	}

	/**
	 * Retrieve the application version from the storage application identifier.
	 * 
	 * @param applicationStorageIdentifier
	 *            the storage application identifier.
	 * @return the application version.
	 */
	static String getApplicationVersion(String applicationStorageIdentifier) {
		int applicationIdentifierLengthBegin = FEATURE_PREFIX_ID.length() + 1;
		int applicationIdentifierLengthEnd = applicationStorageIdentifier.indexOf(SEPARATOR,
				applicationIdentifierLengthBegin);
		String applicationIdentifierLengthString = applicationStorageIdentifier
				.substring(applicationIdentifierLengthBegin, applicationIdentifierLengthEnd);
		int applicationIdentifierLength = Integer.decode(applicationIdentifierLengthString);
		// Version beginning is 2 chars separators after identifier.
		int applicationVersionBegin = applicationIdentifierLengthEnd + applicationIdentifierLength + 2;
		int applicationVersionEnd = applicationStorageIdentifier.lastIndexOf('.');
		return applicationStorageIdentifier.substring(applicationVersionBegin, applicationVersionEnd);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.kf.FeatureStateListener#stateChanged(ej.kf.Feature, ej.kf.Feature.State)
	 */
	public synchronized void stateChanged(Feature feature, Feature.State previousState) {
		// A feature that has no application yet gets one on its first state change. The
		// UNINSTALLED state is not mirrored.
		if (feature.getState() != Feature.State.UNINSTALLED) {
			AbstractFeatureApplicationStorage applicationStorage = (AbstractFeatureApplicationStorage) getApplication(
					feature);
			if (applicationStorage == null) {
				applicationStorage = (AbstractFeatureApplicationStorage) createFeatureApplication(feature);
				super.putApplication(feature, applicationStorage);
			}
			applicationStorage.updateState(feature.getState());
		}
		// When a feature stops, the listeners it owns are dropped from the list.
		if (feature.getState() == Feature.State.STOPPED) {
			Iterator<ApplicationLifecycleListener> it = this.listeners.iterator();
			while (it.hasNext()) {
				if (Kernel.getOwner(it.next()) == feature) {
					it.remove();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bravetor.wadapps.commons.ApplicationsManagerSigned#preProcessWrappedCommand(java.io.InputStream,
	 * boolean, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected InputStream preProcessWrappedCommand(InputStream wrappedCommandInputStream, boolean persistent,
			int streamLength, IProgressMonitor monitor) throws IOException {
		// A persistent command is copied in full to the single temporary entry, with progress
		// reported. The caller then reads a fresh stream of the stored copy. postProcess() later
		// moves or removes that entry.
		if (persistent) {
			Kernel.enter();
			if (monitor != null) {
				monitor.subTask("Storing command");
			}
			try (InputStream in = new ProgressInputStream(wrappedCommandInputStream, streamLength, monitor)) {
				this.storage.store(TMP_FILE, in);
			}
			return this.storage.load(TMP_FILE);
		}
		return wrappedCommandInputStream;
	}

	protected void installSignedFeature(InstallCommandMetadata installCommandMetadata, InputStream commandInputStream)
			throws IOException, ApplicationOperationException {
		// The store is scanned before the new entry is named, so the not-loaded list exists and
		// does not take in the new entry.
		initialize();
		// Picks the first free "featureN.sfo" name. The counter value stays set for postProcess().
		String storageId = getNewSFOStorageId();
		SignedFeatureApplicationStorage featureApp = new SignedFeatureApplicationStorage(this,
				installCommandMetadata.getAppId(), installCommandMetadata.getAppVersion(), this.storage, storageId);
		try {
			try {
				long start = System.currentTimeMillis();
				Feature feature;
				try {
					feature = SignedCommandHelper.install(commandInputStream);
				} finally {
					LOGGER.finer("Feature creation for install took " + (System.currentTimeMillis() - start) + " ms");
				}

				featureApp.setModule(feature);
				super.putApplication(feature, featureApp);
			} catch (InvalidFormatException e) {
				this.notLoadedApplications.add(featureApp);
			}

			fireApplication(featureApp);
		} catch (IncompatibleFeatureException | InvalidSignatureException | InvalidCommandFormatException e) {
			throw new ApplicationOperationException(e);
		} catch (AlreadyLoadedFeatureException ignored) {
			// ignored
		}
	}

	protected void postProcess(int commandId, int status) throws IOException, ApplicationOperationException {
		// A failure of any command removes the temporary entry; a success is handled for the INSTALL
		// command only. Status -1 means failure and 1 means success, and any other status throws.
		if (commandId == INSTALL_COMMAND_ID || status == -1) {
			switch (status) {
			// in case of a failure, we remove the temporary file.
			case -1:
				this.storage.remove(TMP_FILE);
				break;

			case 1:
				// in case of a success, we move the temporary file to a one with correct identifier.
				String storageId = FEATURE_PREFIX_ID + counter.toString() + ".sfo";
				this.storage.move(TMP_FILE, storageId);
				break;

			default:
				throw new ApplicationOperationException("Unkown status (" + status + ")");
			}
		}

	}

	/**
	 * Generates a new SFO storage ID.
	 * 
	 * @return a new storage ID.
	 * @throws IOException
	 *             an error has occur while checking the id availability.
	 */
	private String getNewSFOStorageId() throws IOException {
		// Numbering restarts at 1 on every call, so the lowest free number is reused:
		// feature1.sfo, feature2.sfo, and so on.
		counter = new Integer(0);
		String storageId;
		do {
			counter = new Integer(counter.intValue() + 1);
			storageId = FEATURE_PREFIX_ID + counter.toString() + ".sfo";
		} while (this.storage.exists(storageId));

		return storageId;
	}

}
