package com.meldafen.androidapp;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides functions to handle a directory 
 */

public class DirectoryHandling {

	/**
	 * A name may start with one dot and must end with an ASCII letter or digit. In between it may
	 * hold letters, digits, whitespace, '-', '_' and single dots. "main.c" and ".rc" match;
	 * "a..b", "main." and "" do not.
	 */
	private static final Pattern FILE_NAME_PATTERN = Pattern
			.compile("\\.?([[a-z][A-Z][0-9][\\s][-][_]]+\\.?)*[[a-z][A-Z][0-9]]");

	private static final String SEP = File.separator;

	private static final String TAG = "DirectoryHandling";

	final static int FILE_EXISTS = 0;
	final static int FILE_SAVED = 1;
	final static int STORAGE_NOT_AVAILABLE = 2;
	final static int FILE_CREATION_FAILED = 3;

	private static boolean isStorageAvailable() {
		// Only the unmounted state counts as unavailable; other states, such as removed or shared,
		// pass this check.
		if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
			Log.w(TAG, "Media is not mounted, returning null");
			return false;
		}
		return true;
	}

	/**
	 * Lists files in the given directory.
	 * 
	 * @param path
	 *            The path of the directory to list the files of. Use null for
	 *            root directory.
	 * @return The File[] of the files in the given directory, or null if the
	 *         directory does not exists or the external storage is not
	 *         available. The 0'th element of File[] is the parent directory,
	 *         or null if the directory has no parent. Following elements of
	 *         the File[] are the files of the directory.
	 */
	static File[] getDirectoryListing(File path) {
		if (!isStorageAvailable()) {
			return null;
		} else {
			if (path == null) {
				// Null selects the default folder, meldaFen, under the external storage root.
				path = new File(Environment.getExternalStorageDirectory()
						.getPath() + SEP + "meldaFen");
			}

			if (path.exists()) {
				Log.i(TAG, "Listing directory with path: " + path.getPath());
			} else {
				Log.w(TAG, "Path does not exists, returning null.");
				return null;
			}
			File[] fileList = path.listFiles();

			String par = path.getParent();
			// The result is one longer than the listing because slot 0 holds the parent. For
			// example, three entries give a four-element array.
			File[] temp = new File[fileList.length + 1];
			// Null only for a filesystem root. The default folder always has a parent, so its slot
			// 0 is set.
			if (par != null) {
				temp[0] = new File(par);
			} else {
				temp[0] = null;
			}
			for (int index = 1; index < fileList.length + 1; ++index) {
				temp[index] = fileList[index - 1];
			}
			return temp;
		}
	}

	/**
	 * Saves file with given name to the disk.
	 * 
	 * @param fileName
	 *            The name of the file.
	 * @param path
	 *            The path where the file will be saved. Pathless files are
	 *            saved in a default folder.
	 * @param content
	 *            The contents of the file.
	 * @return 0 if file already exists, 1 if file sucessfully saved, 2 if
	 *         storage is unavailable, 3 if file creation failed.
	 */

	static int saveFile(String fileName, File path, String content) {
		if (!isStorageAvailable()) {
			return STORAGE_NOT_AVAILABLE;
		}

		if (path == null) {
			path = new File(Environment.getExternalStorageDirectory().getPath() + SEP 
					+ "meldaFen");
		}
		if (!path.exists()) {
			path.mkdirs();
		}
		File file = new File(path, fileName);

		// This method never overwrites; overwriteFile is the variant that does.
		if (file.exists() == true) { 
			//file already exists
			return FILE_EXISTS;
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "File creation failed, returning", e);
				return FILE_CREATION_FAILED;
			}
		}
		try {
			// Encodes with the platform default charset, the same one getFileContent decodes with.
			byte[] toWrite = content.getBytes();
			OutputStream fos = new FileOutputStream(file);
			try {
				fos.write(toWrite);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found, returning", e);
			// A failed write removes the newly created file, so no partial file is left behind.
			file.delete();
			return FILE_CREATION_FAILED;
		} catch (IOException e) {
			Log.e(TAG, "Failed to write in the file, returning", e);
			file.delete();
			return FILE_CREATION_FAILED;
		}
		file.setLastModified(System.currentTimeMillis());
		Log.i(TAG, "File saved OK with name: " + fileName);

		return FILE_SAVED;
	}

	/**
	 * Saves file with given name to the disk, overwriting an existing file.
	 * 
	 * @param fileName
	 *            The name of the file.
	 * @param pathString
	 *            The path where the file will be saved. Pathless files are
	 *            saved in a default folder.
	 * @param content
	 *            The contents of the file.
	 * @return 1 if file is saved OK, 2 if storage is unavailable, 3 if
	 *         file creation or writing failed.
	 */

	static int overwriteFile(String fileName, String pathString,
			String content) {
		final File path;
		if (pathString == null) {
			path = null;
		} else {
			path = new File(pathString);
		}
		if (!isStorageAvailable()) {
			return STORAGE_NOT_AVAILABLE;
		}

		File folderOnTheDisk;
		if (path == null) {
			folderOnTheDisk = new File(Environment
					.getExternalStorageDirectory().getPath() + SEP + "meldaFen");
		} else {
			folderOnTheDisk = path;
		}
		if (!folderOnTheDisk.exists()) {
			folderOnTheDisk.mkdirs();
		}
		File file = new File(folderOnTheDisk, fileName);

		// An existing file is kept here and then truncated when the stream opens below.
		if (file.exists() == false) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "File creation failed, returning", e);
				return FILE_CREATION_FAILED;
			}
		}

		try {
			byte[] toWrite = content.getBytes();
			OutputStream fos = new FileOutputStream(file);
			try {
				fos.write(toWrite);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found, returning", e);
			// This delete also applies to a file that existed before, so a failed overwrite loses
			// the old contents.
			file.delete();
			return FILE_CREATION_FAILED;
		} catch (IOException e) {
			Log.e(TAG, "Failed to write in the file, returning", e);
			file.delete();
			return FILE_CREATION_FAILED;
		}
		file.setLastModified(System.currentTimeMillis());
		Log.i(TAG, "File overwritten OK with name: " + fileName);

		return FILE_SAVED;
	}

	/**
	 * Deletes the file with the given path
	 * 
	 * @param path
	 * @return true when deleting was succesful
	 */
	static boolean deleteFile(File path) {
		if (!isStorageAvailable()) {
			Log.e(TAG, "Storage not availablem, returning");
			return false;
		}
		if (path.exists()) {
			// File.delete() does not remove non-empty directories; false is returned then.
			if (!path.delete()) {
				return false;
			}
			Log.i(TAG, "File deleted OK with name: " + path.getName());
			return true;
		} else {
			Log.e(TAG, "File not found, returning");
			return false;
		}
	}

	/**
	 * Renames the file with the given path to the given name, keeping the path
	 * of the original file
	 * 
	 * @param path
	 * @param newName
	 * @return true when renaming was succesful
	 */
	static boolean renameFile(File path, String newName) {
		if (!isStorageAvailable()) {
			Log.e(TAG, "Storage not availablem, returning");
			return false;
		}
		if (path.exists()) {
			// The new name stays in the same parent folder. False is returned when renameTo fails.
			File renamed = new File(path.getParentFile(), newName);
			if (!path.renameTo(renamed)) {
				return false;
			}
			renamed.setLastModified(System.currentTimeMillis());
			Log.i(TAG, "File renamed OK with name: " + path.getName() + "to" + newName);
			return true;
		} else {
			Log.e(TAG, "File not found, returning");
			return false;
		}
	}

	/**
	 * Gets the content of the file and returns it as a String object.
	 * 
	 * @param filePath
	 *            The path of the requested file.
	 * @return file contents as a String object.
	 */
	static String getFileContent(File filePath) {
		if (!isStorageAvailable()) {
			Log.e(TAG, "Storage not available, returning");
			return null;
		} else if (!filePath.isFile()) {
			Log.e(TAG, "File supplied is not a file, returning");
			return null;
		}
		try {
			InputStream in = new FileInputStream(filePath);
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			Log.i(TAG, "File read OK");
			// Decodes with the platform default charset, matching how saveFile encoded the file.
			return new String(buffer);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found, returning", e);
			return null;
		} catch (IOException e) {
			Log.e(TAG, "Failed to read file, returning", e);
			return null;
		}
	}

	/**
	 * Checks if a file name contains unvalid characters
	 * 
	 * @param fn
	 * @return true if the file name is valid
	 */
	static boolean isGoodFileName(String fn) {
		// matches() requires the whole name to fit the pattern, not just a part of it.
		Matcher m = FILE_NAME_PATTERN.matcher(fn);
		return m.matches();
	}
}
