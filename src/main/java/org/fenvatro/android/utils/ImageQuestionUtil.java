/*
 * Reports whether a file or directory exists at the given path.
 */
package org.fenvatro.android.utils;

import java.io.File;

public class ImageQuestionUtil {

	public static boolean validatePath(String path) {
		File imgDir = new File(path);
		return imgDir.exists();
	}
}
