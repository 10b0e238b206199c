/*
 * A SurfaceView whose ShowPixImage method locks the surface canvas, reads the file at a fixed
 * relative path with Guava's Files.toByteArray, decodes it, and copies the pixels into a local
 * array. Nothing is drawn on the canvas, which is posted back in the finally block whenever the
 * lock succeeded.
 */
package org.fenvatro.android.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class ShowPixImage extends SurfaceView {

    public ShowPixImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowPixImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShowPixImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    /**
     * Declared with a void return type, this is an ordinary method rather than a constructor, so
     * it must be called on an existing view.
     */
    public void ShowPixImage(Context con, String name) {

        SurfaceHolder sh = getHolder();

        // lockCanvas returns null when the surface is not ready, which is why the canvas is
        // checked before unlocking.
        Canvas canvas = sh.lockCanvas();

        File file = new File("storage/sdcard0/ibis/2");

        try {

            byte[] filebyte = Files.toByteArray(file);

            // decodeByteArray returns null for undecodable data.
            Bitmap pixBitmap = BitmapFactory.decodeByteArray(filebyte, 0, filebyte.length);

            if (pixBitmap != null) {
                // Holds one int per pixel, width times height, e.g. 612 by 816 gives 499,392
                // entries.
                int[] pixels = new int[pixBitmap.getHeight() * pixBitmap.getWidth()];

                pixBitmap.getPixels(pixels, 0, pixBitmap.getWidth(), 0, 0, pixBitmap.getWidth(), pixBitmap.getHeight());
            }

        } catch (IOException e) {
        } finally {
            if (canvas != null) {
                sh.unlockCanvasAndPost(canvas);
            }
        }

    }
}
