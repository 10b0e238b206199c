/*
 * Abstract source of the storage directory for an album with the given name.
 */
package org.fenvatro.android.multimedia;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
