/*
 * Stand-in for the device's storage service: each entry is a file of the directory named by the system property
 * ej.wadapps.storage.directory.
 */
package ej.wadapps.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class DirectoryStorage implements Storage {

	private final Path directory;

	public DirectoryStorage() throws IOException {
		this.directory = Files.createDirectories(Paths.get(System.getProperty("ej.wadapps.storage.directory")));
	}

	@Override
	public InputStream load(String id) throws IOException {
		Path file = this.directory.resolve(id);
		return Files.exists(file) ? Files.newInputStream(file) : null;
	}

	@Override
	public void store(String id, InputStream in) throws IOException {
		Files.copy(in, this.directory.resolve(id), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public void remove(String id) throws IOException {
		Files.deleteIfExists(this.directory.resolve(id));
	}

	@Override
	public void move(String sourceId, String destinationId) throws IOException {
		Files.move(this.directory.resolve(sourceId), this.directory.resolve(destinationId),
				StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public boolean exists(String id) {
		return Files.exists(this.directory.resolve(id));
	}

	@Override
	public String[] getIds() throws IOException {
		try (Stream<Path> files = Files.list(this.directory)) {
			return files.map(file -> file.getFileName().toString()).sorted().toArray(String[]::new);
		}
	}
}
