package de.zalreno.android.tommy.picture.scaler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.picture.PictureScaler;
import de.zalreno.android.tommy.picture.PictureService;

import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * A com.android.bitmap image scaler.
 * 
 */
@Singleton
@Component(value = PictureScaler.class)
@ApiVersion(1)
@Named("DefaultAndroid")
public class AndroidScalerApi1 implements PictureScaler {

    private static final String TAG = "DefaultAndroidScaler";

    private final Configuration mConfig;
    private final MemoryManager mMemManager;

    private final int mMaxDim;

    @Inject
    AndroidScalerApi1(Configuration config, MemoryManager memManager) {
        mConfig = config;
        mMemManager = memManager;

        // Derives the largest square side from 80% of getTotalMaxMemory() divided by 20. For
        // example, 64,000,000 gives sqrt(51,200,000 / 20) = sqrt(2,560,000) = 1600.
        mMaxDim = (int) Math.round(Math.sqrt((mMemManager.getTotalMaxMemory() * 0.8f) / (2 * 2 * 5f)));
    }

    protected MemoryManager getMemoryManager() {
        return mMemManager;
    }

    @Override
    public int getMaxSupportedDimension() {
        return mMaxDim;
    }

    @Override
    public Bitmap.CompressFormat scalePicture(final String realPath, final int targetDim,
            final boolean useHighCompression, final OutputStream outStream) throws IllegalArgumentException,
            TommyException {

        try {
            /* (1) get the original bitmap dimension */
            final int[] dim = getDimension(realPath);
            // If BitmapFactory cannot read the bounds, it reports -1 here. decode then returns
            // null, and the call fails with a TommyException.
            final int actualSourceWidth = dim[0];
            final int actualSourceHeight = dim[1];

            /* (2) calculate the target dimensions */
            final float scale = Math.min(targetDim / (float) actualSourceWidth, targetDim / (float) actualSourceHeight);
            // The minimum of 1 stops a very thin image from rounding to a zero-sized side.
            final int targetWidth = Math.max(1, Math.round(actualSourceWidth * scale));
            final int targetHeight = Math.max(1, Math.round(actualSourceHeight * scale));

            /* (3) decode the bitmap and if needed scale it to the target dimension */
            final int subsample = calculateInSampleSize(actualSourceWidth, actualSourceHeight, targetWidth, targetHeight);

            /* (4) reserve HEAP memory */
            final MemoryManager.MemoryLock lock = reserveMemory(actualSourceWidth / subsample,
                    actualSourceHeight / subsample, targetWidth, targetHeight);
            // The nested finally blocks recycle the scaled bitmap, then the source bitmap, and
            // only then release the lock. The reserved memory is therefore held until both bitmaps
            // are freed.
            try {
                final Bitmap sourceBmp = decode(realPath, actualSourceWidth, actualSourceHeight, targetWidth,
                        targetHeight, subsample);
                if (sourceBmp == null) {
                    throw new TommyException("Error while decoding image.");
                }
                try {
                    final Bitmap scaledBitmap = scale(sourceBmp, targetWidth, targetHeight);
                    try {
                        // scale() returns null when the source is not larger than the target in
                        // both dimensions. With high compression, nothing is written and null is
                        // returned. Otherwise the unscaled source is saved.
                        if (scaledBitmap == null && useHighCompression) {
                            return null;
                        }
                        /* compress the bitmap and save it to the output stream */
                        return save((scaledBitmap != null ? scaledBitmap : sourceBmp), realPath, outStream,
                                useHighCompression);

                    } finally {
                        if (scaledBitmap != null) {
                            scaledBitmap.recycle();
                        }
                    }
                } finally {
                    sourceBmp.recycle();
                }
            } finally {
                lock.release();
            }

        } catch (final UnsupportedOperationException ex) {
            /* in most cases no logging needed if the decoding was cancelled */
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ex.getMessage());
            }

        } catch (final Exception ex) {
            // Every other failure, including the TommyException for a null decode, is rethrown
            // wrapped with code 220.
            throw new TommyException(PictureService.EC_SCALING_FAILED, "Error while scaling picture: " + realPath, ex);
        }

        // Reached only after an UnsupportedOperationException, which means nothing was written to
        // outStream.
        return null;
    }

    protected Bitmap.CompressFormat save(final Bitmap bmp, final String origPath, final OutputStream outStream,
            final boolean useHighCompression) throws IOException {
        /* output as JPG */
        final int compression;
        final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        switch (format) {
        case JPEG:
            if (useHighCompression) {
                // JPEG quality comes from configuration. High compression uses the HQ key, and
                // everything else uses the thumbnail key.
                compression = mConfig.getInt("pgx_PictureApi_Scaler_HQCompression");

            } else {
                compression = mConfig.getInt("pgx_PictureApi_Scaler_ThumbCompression");
            }
            break;

        default:
            compression = 100;
            break;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Saving scaled picture: format=" + format + "; quality=" + compression);
        }
        bmp.compress(format, compression, outStream);
        return format;
    }

    protected Bitmap scale(final Bitmap sourceBmp, final int targetWidth, final int targetHeight) {
        /* if the source bitmap is bigger than the target bitmap => do proper scaling */
        if (sourceBmp.getWidth() > targetWidth && sourceBmp.getHeight() > targetHeight) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Scale picture to target dimensions");
            }
            return Bitmap.createScaledBitmap(sourceBmp, targetWidth, targetHeight, true);
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Picture is too small for scaling -> skip scaling");
        }
        return null;
    }

    protected Bitmap decode(final String realPath, final int actualSourceWidth, final int actualSourceHeight,
            final int targetWidth, final int targetHeight, final int subsample) throws Exception {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Loading original picture: subSample=" + subsample);
        }

        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // The decoder shrinks by this power of two while reading, so the full-size image is never
        // held in memory.
        opt.inSampleSize = subsample;
        // Turns off density-based scaling so that the decoded size depends only on inSampleSize.
        opt.inScaled = false;
        // take the image quality over the decode speed
        opt.inPreferQualityOverSpeed = true;

        /* disable dithering */
        opt.inDither = false;

        return BitmapFactory.decodeFile(realPath, opt);
    }

    protected int[] getDimension(final String realPath) {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // Reads only the header: no pixels are allocated and decodeFile returns null, leaving the
        // size in outWidth/outHeight.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(realPath, opt);
        return new int[] { opt.outWidth, opt.outHeight };
    }

    protected int calculateInSampleSize(final int imgWidth, final int imgHeight, final int reqWidth, final int reqHeight)
            throws IOException {

        final int max = Math.max(imgWidth, imgHeight);
        final int reqMax = Math.max(reqWidth, reqHeight);
        int ret = 1;

        // Doubles while half the long side divided by ret still exceeds reqMax. For 4000x3000 to
        // 1000x750: 2000/1 > 1000 gives 2, and 2000/2 is not > 1000, so the result is 2 and the
        // decode is 2000x1500. A source no larger than the target gives 1.
        if (max > reqMax) {
            final int halfImg = max / 2;
            while ((halfImg / ret) > reqMax) {
                ret *= 2;
            }
        }
        return ret;
    }

    /**
     * Reserves the needed memory from the HEAP that the image processing will not crash with an OOM exception.
     * 
     * @param loadWidth the real loaded bitmap width (will be 1/n times the original bitmap width)
     * @param loadHeight the real loaded bitmap height (will be 1/n times the original bitmap height)
     * @param targetWidth the final target bitmap width
     * @param targetHeight the final target bitmap height
     * @return the memory lock that reserves the memory as long as the {@link MemoryManager.MemoryLock#release()}
     *         method is not invoked
     * @throws InterruptedException if the thread that waits for the memory is interrupted
     */
    protected MemoryManager.MemoryLock reserveMemory(final int loadWidth, final int loadHeight, final int targetWidth,
            final int targetHeight) throws InterruptedException {

        /* we need at least 8 byte per pixel: 4 bytes for loaded bitmap and 4 bytes for the target bitmap */
        final float relSize = (loadWidth * loadHeight * 4 + targetWidth * targetHeight * 4)
                / (float) mMemManager.getTotalMaxMemory();

        // The caller must release the returned lock; scalePicture does this in a finally block.
        return mMemManager.acquire(relSize);
    }
}
