/*
 * Decodes an image file off the main thread and shows it in an ImageView. The background step
 * decodes the file with ImageProcessor and stores the bitmap in a cache under its path. The UI
 * step sets the bitmap only when it is non-null and the view still exists; the view is held
 * through a weak reference, so the task does not keep it alive.
 */
package org.fenvatro.android.multimedia;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitMapAsync extends AsyncTask<Integer, Void, Bitmap> {
	
	private final WeakReference<ImageView> imageViewReference;
	
	ImageCache cache;
	String path;
	ImageProcessor imageProcessor;
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	
	public BitMapAsync(ImageView imageView, String path){
		
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.path = path;
		imageProcessor = new ImageProcessor();
		cache = new ImageCache();
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {

		Bitmap bitmap = imageProcessor.decodedBitmapFromFile(path);
		cache.addBitmapToMemoryCache(path, bitmap);
		
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		
		if (imageViewReference != null && bitmap != null) {
	           final ImageView imageView = imageViewReference.get();
	           
	           if (imageView != null) {
	               imageView.setImageBitmap(bitmap);
	           }
	       }
	}

}
