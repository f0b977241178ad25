/*
 * Directory checks on File objects: isUsableDirectory requires an existing directory with a
 * non-null listing, and isNameAvailable uses it, returning false for unusable directories, before
 * scanning the listing for a name.
 */
package com.melvitix.util;

import java.io.File;

public final class FileUtils {
	public static boolean isUsableDirectory(File dir) {
		boolean result;
		if ((dir == null) || (!dir.exists()) || (!dir.isDirectory())
				|| (dir.listFiles() == null))
			result = false;
		else
			result = true;
		return result;
	}

	public static boolean isNameAvailable(String fileName, File dir) {
		boolean result = false;
		if (isUsableDirectory(dir)) {
			// Only the text after the last '/' is compared; with no '/', lastIndexOf gives -1 and
			// the whole name is kept.
			fileName = fileName.substring(1 + fileName.lastIndexOf("/"));
			if ((dir != null) && (dir.listFiles() != null)
					&& (dir.listFiles().length > 0)) {
				File[] files;
				int i = (files = dir.listFiles()).length;
				for (int j = 0; j < i; j++) {
					File file = files[j];
					if (file.getName().equals(fileName)) {
						result = false;
						return result;
					}
				}
			}
			result = true;
		}
		return result;
	}
}
