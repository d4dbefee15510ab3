package com.bravetor.wadapps.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Defines the features for an application to store a feature file.
 */
abstract class AbstractFeatureApplicationStorage extends FeatureApplicationCommon {

	/**
	 * The identifier of the feature to load.
	 */
	protected final String id;

	/**
	 * The version of the feature to load.
	 */
	protected final String version;

	/**
	 * The storage service to load the feature.
	 */
	protected final Storage storage;

	/**
	 * The application manager that handles this instance.
	 */
	protected final ApplicationsManagerKFStorage applicationManager;

	/**
	 * The current state.
	 */
	protected Application.State state;

	/** Logger */
	private final Logger logger = Logger.getLogger(AbstractFeatureApplicationStorage.class.getName());

	/**
	 * Constructor with storage argument.
	 * 
	 * @param applicationsManager
	 *            the application manager to handle this instance
	 * @param id
	 *            the id of the feature to load
	 * @param version
	 *            the version of the feature to load
	 * @param storage
	 *            the storage service to load the feature.
	 */
	AbstractFeatureApplicationStorage(ApplicationsManagerKFStorage applicationsManager, String id, String version,
			Storage storage) {
		// No feature is attached yet. The application starts as INSTALLED and its code stays in
		// storage until start() loads it.
		this(null, applicationsManager, id, version, storage);
		this.state = Application.State.INSTALLED;
	}

	/**
	 * Constructor including the storage argument.
	 * 
	 * @param applicationsManager
	 *            the application manager to handle this instance
	 * @param feature
	 *            the feature of this application
	 * @param storage
	 *            the storage service to load the feature.
	 */
	public AbstractFeatureApplicationStorage(ApplicationsManagerKFStorage applicationsManager, Feature feature,
			Storage storage) {
		// Identifier and version come from the feature that is already loaded, and the state
		// mirrors the feature's current state.
		this(feature, applicationsManager, feature.getName(), feature.getVersion(), storage);
		this.state = convert(feature.getState());
	}

	/**
	 * Constructor.
	 * 
	 * @param feature
	 *            the feature of this application
	 * @param applicationsManager
	 *            the application manager to handle this instance
	 * @param id
	 *            the id of the feature to load
	 * @param version
	 *            the version of the feature to load
	 * @param storage
	 *            the storage service to load the feature.
	 */
	private AbstractFeatureApplicationStorage(Feature feature, ApplicationsManagerKFStorage applicationsManager,
			String id, String version, Storage storage) {
		// Only assigns fields. Each public constructor sets the state after this returns.
		super(feature);
		this.applicationManager = applicationsManager;
		this.id = id;
		this.version = version;
		this.storage = storage;
	}

	/**
	 * The application storage ID (where the data stay).
	 * 
	 * @return the storage ID of application.
	 */
	public abstract String getStorageId();

	/**
	 * Load an stream and handles errors.
	 * 
	 * @param stream
	 *            the stream to load
	 * @param monitor
	 *            the {@link IProgressMonitor} for the load process
	 * 
	 * @return the feature.
	 * @throws IOException
	 *             when an exception occurs while reading from <code>stream</code>
	 * @throws InvalidFormatException
	 *             if the loaded data where coded in an invalid format.
	 * @throws IncompatibleFeatureException
	 *             when the feature could not be installed due to some incompatibilities.
	 * @throws AlreadyLoadedFeatureException
	 *             if a feature with the same name and version is already installed.
	 * @throws ApplicationOperationException
	 *             when the loading could not be done
	 */
	protected abstract Feature loadFeatureStream(InputStream stream, IProgressMonitor monitor)
			throws IOException, InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException,
			ApplicationOperationException;

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.Application#getVersion()
	 */
	@Override
	public String getVersion() {
		// Kernel.enter() runs in the kernel context, as every public entry point of this class
		// does.
		Kernel.enter();
		return this.version;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.Application#getIdentifier()
	 */
	@Override
	public String getIdentifier() {
		Kernel.enter();
		return this.id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.Application#start()
	 */
	public void start() throws IllegalStateException, ApplicationOperationException {
		this.logger.finer("start()");
		start(null);
	}

	/**
	 * Loads feature as feature object.
	 * 
	 * @param monitor
	 *            the progression monitor to follow the loading progression; can be <code>null</code>.
	 * @return the feature for this application.
	 * @throws ApplicationOperationException
	 *             when the loading could not be done
	 * @throws AlreadyLoadedFeatureException
	 *             if a feature with the same name and version is already installed.
	 * @throws IncompatibleFeatureException
	 *             when the feature could not be installed due to some incompatibilities.
	 * @throws InvalidFormatException
	 *             if the loaded data where coded in an invalid format.
	 * @throws IOException
	 *             when an exception occurs while reading from <code>stream</code>
	 */
	Feature loadFeature0(SubMonitor monitor) throws ApplicationOperationException, IOException, InvalidFormatException,
			IncompatibleFeatureException, AlreadyLoadedFeatureException {
		// The subclass decides the storage ID. A null stream means nothing is stored under it and
		// is reported as ApplicationOperationException. The try-with-resources closes the stream
		// after loading, also when loading throws.
		String appStorageId = getStorageId();
		this.logger.finer("appStorageId : " + appStorageId);
		try (InputStream stream = this.storage.load(appStorageId)) {
			this.logger.finer("Is stream null? " + stream);
			if (stream == null) {
				throw new ApplicationOperationException();
			}
			this.logger.info("Load " + this.id);
			return loadFeatureStream(stream, monitor);
		}
	}

	/**
	 * Loads the feature. When the first load fails with an invalid format, unloads the stopped applications and
	 * retries.
	 * 
	 * @param monitor
	 *            the progression monitor to follow the loading progression; can be <code>null</code>.
	 * @return the loaded feature.
	 * @throws ApplicationOperationException
	 *             when the loading could not be done
	 */
	private Feature loadFeature(IProgressMonitor monitor) throws ApplicationOperationException {
		this.logger.finer("load feature " + this.id);
		// The whole load is 100 units of work.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			return loadFeature0(progress);
		} catch (IOException | IncompatibleFeatureException | AlreadyLoadedFeatureException e) {
			throw new ApplicationOperationException(e);
		} catch (InvalidFormatException e) {
			// On an invalid format, features of stopped applications that are still installed in
			// the kernel are uninstalled, then the load is retried exactly once. A second failure
			// of any kind, including another invalid format, is wrapped in
			// ApplicationOperationException.
			this.logger.info("Load: " + this.id + " error: " + e.getMessage());
			this.applicationManager.unloadStoppedApplications();
			// Resets the remaining work so the retry reports its progress from the start again.
			progress.setWorkRemaining(100);
			try {
				return loadFeature0(progress);
			} catch (IOException | InvalidFormatException | IncompatibleFeatureException
					| AlreadyLoadedFeatureException retryException) {
				throw new ApplicationOperationException(retryException);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.Application#start(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public synchronized void start(IProgressMonitor monitor)
			throws IllegalStateException, SecurityException, ApplicationOperationException {
		this.logger.finer("State of " + this.id + " is " + this.state);
		Kernel.enter();
		// Only an INSTALLED application can start. Any other state raises IllegalStateException
		// carrying the state name.
		if (Application.State.INSTALLED.equals(this.state)) {
			Feature feature = getModule();
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			progress.subTask("Loading application");
			// The feature is read from storage only when none is attached. Loading takes 99 of the
			// 100 units. Otherwise 1 unit is left for the start.
			if (feature == null) {
				feature = loadFeature(progress.newChild(99));
				setModule(feature);
			} else {
				progress.setWorkRemaining(1);
			}
			this.logger.info("Start " + this.id);
			// The feature is started before the state and the manager are updated. If start()
			// throws, the state stays INSTALLED, but the loaded feature stays attached.
			feature.start();
			this.state = Application.State.STARTED;
			// Moves this application from the manager's not-loaded list to its loaded
			// applications.
			this.applicationManager.putApplication(feature, this);
			this.applicationManager.fireApplication(this);
		} else {
			throw new IllegalStateException(this.state.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.Application#stop()
	 */
	public synchronized void stop() throws IllegalStateException, ApplicationOperationException {
		// Stop is refused with an AssertionError when called from this application's own feature
		// context. The check runs before Kernel.enter() so that getContextOwner() still reports
		// the caller.
		if (Kernel.getContextOwner().equals(getModule())) {
			throw new AssertionError("Known-limitation: WI19706");
		}
		Kernel.enter();
		if (Application.State.STARTED.equals(this.state)) {
			this.logger.info("Stop " + this.id);
			stopFeature();
			// Back to INSTALLED, so the application can be started again. The manager lists it as
			// not loaded.
			this.state = Application.State.INSTALLED;
			this.applicationManager.removeApplication(this);
			this.applicationManager.fireApplication(this);
		} else {
			throw new IllegalStateException(this.state.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.Application#uninstall()
	 */
	public synchronized void uninstall() throws IllegalStateException, ApplicationOperationException {
		Kernel.enter();

		try {
			// Only an INSTALLED application can be uninstalled. If removing the stored copy throws
			// an IOException, the state is left unchanged.
			if (Application.State.INSTALLED.equals(this.state)) {
				this.logger.info("Uninstall " + this.id);
				this.storage.remove(getStorageId());
				this.state = Application.State.UNINSTALLED;
				// Must run before uninstallFeature(): the manager removes its mapping through
				// getModule(), which uninstallFeature() sets to null.
				this.applicationManager.uninstallApplication(this);
				uninstallFeature();
				this.applicationManager.fireApplication(this);
			} else {
				throw new IllegalStateException(this.state.toString());
			}
		} catch (IOException e) {
			throw new ApplicationOperationException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ej.wadapps.admin.Application#getState()
	 */
	public State getState() {
		Kernel.enter();
		return this.state;
	}

	/**
	 * Un-installs the feature (if any).
	 */
	public void uninstallFeature() {
		// Does nothing when no feature is attached. Clearing the module makes a later start()
		// reload the feature from storage.
		Feature feature = getModule();
		if (feature != null) {
			this.logger.info("Unload " + this.id);
			Kernel.uninstall(feature);
			setModule(null);
		}
	}

	/**
	 * Update application state from feature state.
	 * 
	 * @param state
	 *            feature state.
	 */
	public void updateState(Feature.State state) {
		// Called from the manager's feature state listener to keep this state in line with the
		// kernel's feature state.
		State s = convert(state);
		if (!s.equals(this.state)) {
			this.state = s;
		}
	}
}
