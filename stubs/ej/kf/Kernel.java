/*
 * Stand-in for the device kernel (ej.kf), which is not available here. A feature file is a java.util.Properties text
 * with the keys name, version and kernel; the kernel key must hold UID. No feature code runs, so every object is
 * owned by the kernel and there is no context to enter.
 */
package ej.kf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Kernel {

	/**
	 * The identifier of this kernel, which a feature file names to be compatible with it.
	 */
	public static final String UID = "KERNEL-STANDIN-1";

	private static final Module KERNEL = new Module("kernel", UID);

	private static final List<Feature> FEATURES = new ArrayList<>();

	private static final List<FeatureStateListener> LISTENERS = new ArrayList<>();

	private Kernel() {
	}

	public static void enter() {
		// Nothing to switch: all code runs in the kernel context here.
	}

	public static Module getContextOwner() {
		return KERNEL;
	}

	/**
	 * The argument is ignored and the kernel module is always returned, unlike the ej.kf kernel,
	 * which returns the feature that owns the object when the object was created by that feature's
	 * code.
	 */
	public static Module getOwner(Object object) {
		return KERNEL;
	}

	public static synchronized void addFeatureStateListener(FeatureStateListener listener) {
		LISTENERS.add(listener);
	}

	public static Feature install(InputStream is) throws IOException, InvalidFormatException,
			IncompatibleFeatureException, AlreadyLoadedFeatureException {
		Properties properties = new Properties();
		try {
			properties.load(is);
		} catch (IllegalArgumentException e) {
			throw new InvalidFormatException(e.getMessage());
		}
		String name = properties.getProperty("name");
		String version = properties.getProperty("version");
		if (name == null || version == null) {
			throw new InvalidFormatException("A feature names its name and version");
		}
		if (!UID.equals(properties.getProperty("kernel"))) {
			throw new IncompatibleFeatureException("Feature " + name + " is built for another kernel");
		}
		Feature feature = new Feature(name, version);
		synchronized (Kernel.class) {
			for (Feature installed : FEATURES) {
				if (installed.getName().equals(name) && installed.getVersion().equals(version)) {
					throw new AlreadyLoadedFeatureException(name + " " + version);
				}
			}
			FEATURES.add(feature);
		}
		feature.setState(Feature.State.INSTALLED);
		return feature;
	}

	public static void uninstall(Feature feature) {
		if (feature.getState() == Feature.State.STARTED) {
			feature.stop();
		}
		synchronized (Kernel.class) {
			FEATURES.remove(feature);
		}
		feature.setState(Feature.State.UNINSTALLED);
	}

	static void fireStateChanged(Feature feature, Feature.State previousState) {
		FeatureStateListener[] listeners;
		synchronized (Kernel.class) {
			listeners = LISTENERS.toArray(new FeatureStateListener[LISTENERS.size()]);
		}
		for (FeatureStateListener listener : listeners) {
			listener.stateChanged(feature, previousState);
		}
	}
}
