/*
 * Stand-in for the device kernel's feature type (ej.kf). It runs no code: it only keeps the state that the kernel
 * reports to its listeners.
 */
package ej.kf;

/**
 * An application installed into the kernel.
 */
public class Feature extends Module {

	public enum State {
		INSTALLED, STARTED, STOPPED, UNINSTALLED
	}

	private State state;

	Feature(String name, String version) {
		super(name, version);
	}

	public State getState() {
		return this.state;
	}

	public void start() {
		if (this.state != State.INSTALLED) {
			throw new IllegalStateException(String.valueOf(this.state));
		}
		setState(State.STARTED);
	}

	public void stop() {
		if (this.state != State.STARTED) {
			throw new IllegalStateException(String.valueOf(this.state));
		}
		setState(State.STOPPED);
		// Nothing to reclaim here: a stopped feature is installed again at once.
		setState(State.INSTALLED);
	}

	void setState(State state) {
		State previousState = this.state;
		this.state = state;
		Kernel.fireStateChanged(this, previousState);
	}
}
