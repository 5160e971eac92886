/*
 * Checked exception whose message names a key that is absent from the Android manifest.
 */
package com.pelvovel.cameraplus.sdk.common;

public class MissingMetaDataException extends Exception {
	public MissingMetaDataException(String name) {
		super(String.format("Missing key %s in Android manifest", name));
	}
}
