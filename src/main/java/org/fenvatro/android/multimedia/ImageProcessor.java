package org.fenvatro.android.multimedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.Serializable;

import org.fenvatro.android.Objects.Keys;

public class ImageProcessor implements Serializable{

    private static final long serialVersionUID = 1L;

    /***
     * Decodes the image into a smaller memory footprint size
     * @param filename path of the image file
     * @return the scaled and rotated bitmap, or null on failure
     */

    public static Bitmap decodedBitmapFromFile(String filename){

        Bitmap originalbitmap = null;

        //this should be 612 by 816 as max required size to avoid out of memory exception
        Bitmap scaledbitmap = null;

        try {

            final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
            imageOptions.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, only the dimensions are read and no pixels are
            // allocated.
            BitmapFactory.decodeFile(filename, imageOptions);

            int picWidth = imageOptions.outWidth;
            int picHeight = imageOptions.outHeight;

            // An unreadable file reports non-positive sizes, so these are clamped to 1 to avoid
            // division by zero.
            if(picWidth<=0){picWidth = 1;}
            if(picHeight<=0){picHeight = 1;}

            float maxHeight = 816.0f;
            float maxWidth = 612.0f;

            float imgRatio = (float) picWidth / picHeight;
            float maxRatio = maxWidth / maxHeight;

            // Fits the image inside 612x816 while keeping its aspect ratio. For example, 1224x1224
            // has ratio 1 > 0.75, so it becomes 612x612.
            if (picHeight > maxHeight || picWidth > maxWidth) {

                if (imgRatio < maxRatio) {

                    imgRatio = maxHeight / picHeight;
                    picWidth = (int) (imgRatio * picWidth);
                    picHeight = (int) maxHeight;

                } else if (imgRatio > maxRatio) {

                    imgRatio = maxWidth / picWidth;
                    picHeight = (int) (imgRatio * picHeight);
                    picWidth = (int) maxWidth;

                } else {

                    picHeight = (int) maxHeight;
                    picWidth = (int) maxWidth;

                }

            }

            //FILTER THE BITMAP PROGRESSIVELY UNTIL SOMETHING CLOSE TO THE 612X816 IS ACHIEVED IN TERMS OF FOOTPRINT
            imageOptions.inSampleSize = calculateInSampleSize(imageOptions, picWidth, picHeight);

            imageOptions.inJustDecodeBounds = false;

            imageOptions.inTempStorage = new byte[16 * 1024];
            imageOptions.inPurgeable = true;
            imageOptions.inInputShareable = true;

            originalbitmap = BitmapFactory.decodeFile(filename, imageOptions);
            // The target-size bitmap that the sampled image is drawn into.
            scaledbitmap = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);

            //calculate the ratios right
            float ratioX = picWidth / (float) imageOptions.outWidth;
            float ratioY = picHeight / (float) imageOptions.outHeight;
            float middleX = picWidth / 2.0f;
            float middleY = picHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaledbitmap);

            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(originalbitmap, middleX - originalbitmap.getWidth() / 2, middleY - originalbitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

            // The bitmap returned is null if the EXIF data cannot be read.
            scaledbitmap = RotateImage(filename, scaledbitmap);

            // Only the intermediate decode is released, and only when nothing failed before this
            // point.
            originalbitmap.recycle();

        }catch (OutOfMemoryError f) {

            Log.e(Keys.FENVATRO_LOG_TAG, "error processing image " + f.getMessage());
            Crashlytics.logException(f);

        }catch (Exception e) {

            Log.e(Keys.FENVATRO_LOG_TAG, "error processing image " + e.getMessage());
            Crashlytics.logException(e);

        }

        return scaledbitmap;
    }


    /**
     * Rotates the bitmap according to the EXIF orientation of the file
     * @param filename path of the image file
     * @param bitmap bitmap to rotate
     * @return the rotated bitmap, or null if the EXIF data could not be read
     */

    private static Bitmap RotateImage(String filename, Bitmap bitmap) {

        Bitmap processedBitmap = null;

        try{

            ExifInterface ei = new ExifInterface(filename);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix = new Matrix();
            // EXIF orientations 6, 3 and 8 mean rotations of 90, 180 and 270 degrees. Other values
            // leave the image unrotated.
            if (orientation == 6) {
                matrix.postRotate(90);
            }
            else if (orientation == 3) {
                matrix.postRotate(180);
            }
            else if (orientation == 8) {
                matrix.postRotate(270);
            }

            processedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap

        }catch(IOException i){

            Log.e(Keys.FENVATRO_LOG_TAG, "error processing image " + i.getMessage());
            Crashlytics.logException(i);

        }

        return processedBitmap;
    }


    /***
     * Calculates the sample size needed to decode the image close to the requested dimensions
     * @param options options holding the raw image size
     * @param reqWidth requested width
     * @param reqHeight requested height
     * @return the sample size
     */

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Size of the unsampled image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Sample size initialized to 1 which keeps the image unscaled
        int inSampleSize = 1;

        //Check if the actual bitmap height is larger than the max notwithstanding the width
        if (height > reqHeight || width > reqWidth) {

            // Get the correct inSampleSize
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Check if the final version is within 2 times the bitmap size
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;

    }
}
