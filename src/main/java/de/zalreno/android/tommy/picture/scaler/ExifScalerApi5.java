/*
 * Replaces the decode step of the inherited scaler with the picture's EXIF thumbnail, so the full
 * image is never decoded here. decode turns the thumbnail upright when its orientation disagrees
 * with the source's, then crops it to the source aspect ratio, both through one matrix drawn into
 * a new bitmap. Each case it cannot serve throws UnsupportedOperationException; the inherited
 * scalePicture catches this, logs it only at debug level and returns null.
 */
package de.zalreno.android.tommy.picture.scaler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.picture.ExifHandler;
import de.zalreno.android.tommy.picture.PictureScaler;
import de.zalreno.android.tommy.picture.exif.ExifThumbnail;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * A com.android.bitmap image scaler that exclusively uses the EXIF thumbnail for resizing.
 * 
 */
@Singleton
@ApiVersion(5)
@Component(PictureScaler.class)
@Named("DefaultExif")
public class ExifScalerApi5 extends AndroidScalerApi1 {
    
    private static final String TAG = "ExifScaler";
    private static final int MAX_SUPPORTED_DIMS = 512;
    
    /**
     * Supplies the thumbnail bytes and orientation; the DefaultAndroid variant is injected.
     */
    private final ExifHandler mExifHandler;

    @Inject
    ExifScalerApi5(Configuration config, MemoryManager memManager, @Named("DefaultAndroid") ExifHandler exifHandler) {
        super(config, memManager);
        mExifHandler = exifHandler;
    }

    /**
     * subsample is ignored here. The source dimensions serve only for the aspect-ratio comparison.
     */
    @Override
    protected Bitmap decode(final String realPath, final int actualSourceWidth, final int actualSourceHeight,
            final int targetWidth, final int targetHeight, final int subsample) throws Exception {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Loading EXIF thumbnail...");
        }
        
        /* (1) read the EXIF thumbnail to determine whether its dimension is sufficient */
        final ExifThumbnail exifThumb = mExifHandler.getExifThumbnail(realPath);
        if (exifThumb != null) {
            final byte[] exifData = exifThumb.getImageData();
            final Bitmap exifBmp = BitmapFactory.decodeByteArray(exifData, 0, exifData.length);
            final int exifThumbWidth = exifBmp.getWidth();
            final int exifThumbHeight = exifBmp.getHeight();
            
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "EXIF thumbnail available: size=" + exifThumbWidth + "x" + exifThumbHeight + "px");
            }
            
            // Compares the thumbnail as stored, before any rotation, against the target size.
            if (exifThumbWidth < targetWidth || exifThumbHeight < targetHeight) {
                /* abort when the EXIF thumbnail is too small */
                throw new UnsupportedOperationException("EXIF thumbnail is to small.");
            }
            
            /* (2) we have a valid EXIF thumbnail, now extract the real thumbnail dimensions from it */
            boolean adaptBitmap = false;
            // Starts from the stored size. The rotation and crop below change these values and the
            // matrix, and either change sets adaptBitmap.
            int realThumbWidth = exifThumbWidth;
            int realThumbHeight = exifThumbHeight;
            Matrix transMatrix = new Matrix();
            
            /* dimension of original picture and thumbnail differ -> check rotation */
            final float aspectRatio = (float) actualSourceWidth / (float) actualSourceHeight; 
            final float thumbRatio = (float) exifThumbWidth / (float) exifThumbHeight; 
            // Rotation is only considered when one is portrait and the other landscape. A ratio of
            // exactly 1 on either side never rotates.
            if ((aspectRatio < 1f && thumbRatio > 1f) || (aspectRatio > 1f && thumbRatio < 1f)) {
                final int angle = exifThumb.getOrientation();
                switch (angle) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Rotate thumbnail: -90\u00B0");
                    }
                    // After this turn the drawn area is exifThumbHeight wide and exifThumbWidth
                    // tall, which matches the swapped sizes set after the switch.
                    transMatrix.preRotate(-90);
                    // The turn about (0,0) leaves the picture above the canvas: move it back down.
                    transMatrix.postTranslate(0, exifThumbWidth);
                    break;
                    
                case ExifInterface.ORIENTATION_ROTATE_270:
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Rotate thumbnail: 90\u00B0");
                    }
                    transMatrix.preRotate(90);
                    // The turn about (0,0) leaves the picture left of the canvas: move it back.
                    transMatrix.postTranslate(exifThumbHeight, 0);
                    break;
                    
                // Any other orientation value, such as ORIENTATION_NORMAL or
                // ORIENTATION_ROTATE_180, ends the decode even though the sides differ.
                default:
                    throw new UnsupportedOperationException("EXIF thumbnail is rotated, but no EXIF rotation is defined.");
                }
                
                realThumbHeight = exifThumbWidth;
                realThumbWidth = exifThumbHeight;
                adaptBitmap = true;
            }
            
            /* (3) check whether the aspect ratios of the original picture and thumbnail are equal */
            final float floatingTargetAspectRatio = (float) realThumbWidth / (float) realThumbHeight;
            // Allows one pixel of slack on each side. For a 160x120 thumbnail the band is 159/121
            // = 1.314 to 161/119 = 1.353, so a 4000x3000 source (1.333) leaves it uncropped.
            final float minAspectRatio = Math.max(1, realThumbWidth - 1) / (float) (realThumbHeight + 1);
            final float maxAspectRatio = (realThumbWidth + 1) / (float) Math.max(1, realThumbHeight - 1);
            if (aspectRatio > maxAspectRatio || aspectRatio < minAspectRatio) {
                
                // A thumbnail wider than the source ratio loses width, otherwise it loses height.
                // For example, a 160x90 thumbnail with a 4:3 source gives round(1.333*90) = 120,
                // cropWidth 40, a shift of 20 px left and a width of 120.
                if (floatingTargetAspectRatio - aspectRatio > 0) {
                    final int croppedTargetWidth = Math.round(aspectRatio * realThumbHeight);
                    final int cropWidth = realThumbWidth - croppedTargetWidth;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Crop thumbnail: width=" + cropWidth + "px");
                    }
                    /* crop the width to fit aspect ratio */
                    transMatrix.postTranslate(- (int) Math.ceil(cropWidth / 2d), 0);
                    // Subtracting the odd remainder cuts both sides equally. With cropWidth 13 the
                    // shift removes 7 px on the left, and the width left over drops 7 px on the
                    // right.
                    realThumbWidth = croppedTargetWidth - cropWidth % 2;
                    
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Crop thumbnail: " + cropWidth + "px; -> targetWidth: " 
                                + realThumbWidth + "px");
                    }
                    
                } else {
                    // Example: a 160x120 thumbnail with a 3:2 source gives round(160/1.5) = 107
                    // and cropHeight 13, then an upward shift of 7 px and a final height of 106.
                    final int croppedTargetHeight = Math.round(realThumbWidth / aspectRatio);
                    final int cropHeight = realThumbHeight - croppedTargetHeight;
                    /* crop the height to fit aspect ratio */
                    transMatrix.postTranslate(0, - (int) Math.ceil(cropHeight / 2d));
                    realThumbHeight = croppedTargetHeight - cropHeight % 2;
                    
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Crop thumbnail: " + cropHeight + "px; -> targetHeight: " 
                                + realThumbHeight + "px");
                    }
                }
                
                adaptBitmap = true;
            }
            
            if (adaptBitmap) {
                // RGB_565 keeps no alpha channel. Whatever the matrix places outside this bitmap's
                // bounds is cut off, which is how the crop takes effect.
                final Bitmap adaptBmp = Bitmap.createBitmap(realThumbWidth, realThumbHeight, Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(adaptBmp);
                canvas.drawBitmap(exifBmp, transMatrix, null);
                
                /* release the memory of the original bitmap as soon as possible */
                exifBmp.recycle();
                
                return adaptBmp;
                
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Original EXIF thumbnail can be used");
                }
                return exifBmp;
            }
        }
        // Reached when the handler returns no thumbnail.
        throw new UnsupportedOperationException("No EXIF thumbnail available.");
    }

    @Override
    public int getMaxSupportedDimension() {
        // Fixed at 512 instead of the memory-derived limit the parent computes.
        return MAX_SUPPORTED_DIMS;
    }
}
