package org.fenvatro.android.multimedia;

import android.os.Environment;

import java.io.File;

/**
 * Photos of an album go to a folder of that name under the camera folder of external storage.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {
	private static final String CAMERA_DIR = "/dcim/";

	@Override
	public File getAlbumStorageDir(String albumName) {
		// The path is built as text: storage root, then "/dcim/", then the album name. The folder
		// is only named here, not created.
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}
