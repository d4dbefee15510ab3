/*
 * Stand-in for the device's storage service interface (ej.wadapps.storage), which is not available here.
 */
package ej.wadapps.storage;

import java.io.IOException;
import java.io.InputStream;

public interface Storage {

	/**
	 * @return the stored data, or null when nothing is stored under id.
	 */
	InputStream load(String id) throws IOException;

	void store(String id, InputStream in) throws IOException;

	void remove(String id) throws IOException;

	void move(String sourceId, String destinationId) throws IOException;

	boolean exists(String id) throws IOException;

	String[] getIds() throws IOException;
}
