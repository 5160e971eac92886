/*
 * Reads and writes files in one folder under the app's internal files directory, which is created
 * on construction. Both saveFile overloads write to a sibling file with a "-temp" suffix and then
 * rename it over the target. They return the target only if every step succeeded, and null
 * otherwise.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class FileDao {
	private String folderPath;

	public FileDao(Context context, String subfolder) {
		// The subfolder is appended directly, so it needs its own leading slash: "/thumbs" gives
		// .../cameraplus/thumbs, while "thumbs" gives .../cameraplusthumbs.
		this.folderPath = context.getFilesDir().getPath() + "/cameraplus" + subfolder;
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	public File getFile(String fileName) {
		File file = new File(folderPath, fileName);
		// Returns null rather than a File when nothing exists under that name.
		return file.exists() ? file : null;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public File saveFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String fileName) {
		File file = new File(folderPath, fileName);
		String tempFileName = fileName + "-temp";
		File tempFile = new File(folderPath, tempFileName);
		tempFile.getParentFile().mkdirs();
		boolean success = false;
		try (FileOutputStream stream = new FileOutputStream(tempFile, false)) {
			boolean compressed = bitmap.compress(format, quality, stream);
			// A false compress result, a missing temp file or a failed rename each lead to a null
			// return.
			if (compressed && tempFile.exists() && tempFile.renameTo(file)) {
				success = true;
			}
		} catch (IOException e) {
			Timber.e(e);
		}
		return success ? file : null;
	}

	public File saveFile(byte[] bytes, String fileName) {
		File file = new File(folderPath, fileName);
		String tempFileName = fileName + "-temp";
		File tempFile = new File(folderPath, tempFileName);
		tempFile.getParentFile().mkdirs();
		boolean success = false;
		try (FileOutputStream stream = new FileOutputStream(tempFile, false)) {
			stream.write(bytes);
			if (tempFile.exists() && tempFile.renameTo(file)) {
				success = true;
			}
		} catch (IOException e) {
			Timber.e(e);
		}

		return success ? file : null;
	}
}
