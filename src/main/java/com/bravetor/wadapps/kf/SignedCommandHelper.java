/*
 * Static helpers for an INSTALL payload. One reads its two leading strings; the other hands the
 * rest of the stream, the feature code, to the kernel. extractInstallMetadata must therefore run
 * first on a payload, since install expects the stream to start at the feature code.
 */
package com.bravetor.wadapps.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the payload of an INSTALL command: the application identifier and version, each a
 * {@link DataInputStream#readUTF()} string, then the feature code.
 */
public class SignedCommandHelper {

	/**
	 * There are no instances; all members are static.
	 */
	private SignedCommandHelper() {
	}

	/**
	 * Reads the metadata at the head of an INSTALL payload and leaves the stream at the feature code.
	 * 
	 * @param payload
	 *            the INSTALL payload.
	 * @return the metadata.
	 * @throws IOException
	 *             if the metadata cannot be read.
	 */
	public static InstallCommandMetadata extractInstallMetadata(InputStream payload) throws IOException {
		// DataInputStream does not read ahead, so the feature code stays in the stream.
		DataInputStream in = new DataInputStream(payload);
		// Each readUTF takes a two-byte length, then that many bytes of modified UTF-8, so radio
		// costs 2 + 5 bytes. A payload that ends early throws EOFException.
		String appId = in.readUTF();
		return new InstallCommandMetadata(appId, in.readUTF());
	}

	/**
	 * Installs the feature code of an INSTALL payload into the kernel.
	 * 
	 * @param featureCode
	 *            the payload, after its metadata.
	 * @return the installed feature.
	 */
	public static Feature install(InputStream featureCode) throws IOException, InvalidFormatException,
			IncompatibleFeatureException, AlreadyLoadedFeatureException {
		return Kernel.install(featureCode);
	}
}
