/*
 * Base for applications whose module is a kernel Feature. It maps the feature's states onto the
 * three application states and stops the loaded feature.
 */
package com.bravetor.wadapps.kf;

import ej.kf.Feature;
import ej.wadapps.admin.Application;

/**
 * An application whose module is a feature.
 */
public abstract class FeatureApplicationCommon extends ApplicationsManagerKFCommon.ModuleApplication<Feature> {

	/**
	 * Constructor.
	 * 
	 * @param feature
	 *            the feature of this application, or <code>null</code> when it is not loaded.
	 */
	protected FeatureApplicationCommon(Feature feature) {
		super(feature);
	}

	/**
	 * Converts a feature state to an application state.
	 * 
	 * @param state
	 *            the feature state.
	 * @return the application state.
	 */
	protected static Application.State convert(Feature.State state) {
		// A null state throws NullPointerException from the switch.
		switch (state) {
		case STARTED:
			return Application.State.STARTED;
		case UNINSTALLED:
			return Application.State.UNINSTALLED;
		default:
			// INSTALLED and STOPPED: a stopped application can start again.
			return Application.State.INSTALLED;
		}
	}

	/**
	 * Stops the feature of this application.
	 */
	protected void stopFeature() {
		// Requires a loaded feature: with no module, getModule() is null and this throws
		// NullPointerException.
		getModule().stop();
	}
}
