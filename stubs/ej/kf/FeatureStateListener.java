/*
 * Stand-in for the device kernel's feature state listener (ej.kf).
 */
package ej.kf;

public interface FeatureStateListener {

	/**
	 * Called after each state change of a feature; previousState is null for a feature just installed.
	 */
	void stateChanged(Feature feature, Feature.State previousState);
}
