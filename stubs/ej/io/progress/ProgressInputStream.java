/*
 * Stand-in for the platform's progress stream (ej.io.progress), which is not available here.
 */
package ej.io.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Passes the bytes of a stream through and reports each byte read to a monitor as a unit of work.
 */
public class ProgressInputStream extends FilterInputStream {

	private final SubMonitor progress;

	public ProgressInputStream(InputStream in, int length, IProgressMonitor monitor) {
		super(in);
		this.progress = SubMonitor.convert(monitor, length);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			this.progress.worked(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = super.read(b, off, len);
		if (read > 0) {
			this.progress.worked(read);
		}
		return read;
	}
}
