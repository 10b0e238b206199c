package org.fenvatro.android.multimedia;

import android.os.Environment;

import java.io.File;

/**
 * Photos of an album go to a folder of that name in the public Pictures folder.
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {
	@Override
	public File getAlbumStorageDir(String albumName) {
		// Only the File is made here. The folder may not exist yet.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
