package org.fenvatro.android.multimedia;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of decoded bitmaps by path, using an eighth of the memory the app may take.
 */
public class ImageCache {
	/**
	 * Sizes are counted in KB. With 64 MB max memory the cache holds 8192 KB. The field is static,
	 * so all instances share one cache.
	 */
	private static final LruCache<String, Bitmap> memoryCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An entry already cached under the key is kept, not replaced.
		if (key != null && bitmap != null && memoryCache.get(key) == null) {
			memoryCache.put(key, bitmap);
		}
	}
}
