/*
 * Static file helpers: createFile makes the directories and an empty file and returns it, the
 * Context form first finds the app's pictures directory, and delete removes a tree depth first.
 */
package yo.lib.skyeraser.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Creates and deletes files.
 */
public class FileDeleter {

	/**
	 * Creates an empty file with the name in the directory; returns it, or null when it can't be
	 * created.
	 */
	public static File createFile(String name, String dirPath) {
		File file = new File(dirPath, name);
		try {
			file.getParentFile().mkdirs();
			// A false from createNewFile, when the file already exists, is ignored, so an existing
			// file is returned unchanged.
			file.createNewFile();
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	/**
	 * Creates an empty file for a picture, name + extension, in the app's pictures directory;
	 * null when it can't be created.
	 */
	public static File createFile(Context context, String name, String extension) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// getExternalFilesDir gives null when shared storage isn't available.
		if (dir == null) return null;
		return createFile(name + extension, dir.getAbsolutePath());
	}

	/**
	 * Deletes the file or the directory with all it holds; true when nothing is left.
	 */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			// Children go first, since a directory that still holds anything can't be deleted.
			// listFiles is null for a plain file, which ends the recursion.
			for (File child : children) delete(child);
		}
		file.delete();
		// Judged by existence, so a path that never existed also gives true.
		return !file.exists();
	}
}
