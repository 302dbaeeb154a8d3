package de.zalreno.android.tommy.picture.scaler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.picture.PictureScaler;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * A com.android.bitmap image scaler. The difference to {@link AndroidScalerApi1} is that this scaler does not scale the
 * image to the dimension provided at method {@link #scalePicture(String, int, boolean, java.io.OutputStream)} but
 * keeps the size of the subsampled picture.
 * 
 */
@Singleton
@Component(value = PictureScaler.class)
@ApiVersion(1)
@Named("AndroidSubSample")
public class AndroidSubSampleScalerApi1 extends AndroidScalerApi1 {
    
    private static final String TAG = "AndroidSubSampleScaler";

    @Inject
    AndroidSubSampleScalerApi1(Configuration config, MemoryManager memManager) {
        super(config, memManager);
    }

    @Override
    protected Bitmap decode(String realPath, int actualSourceWidth, int actualSourceHeight,
            int targetWidth, int targetHeight, int subsample) throws Exception {
        // A subsample of 1 means the image is already no larger than the target. The exception
        // makes scalePicture return null without writing output.
        if (subsample == 1) {
            throw new UnsupportedOperationException("No subsampling possible");
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Loading original picture: subSample=" + subsample);
        }

        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // The subsampled size is the final output size, because scale() below does not resize.
        opt.inSampleSize = subsample;
        opt.inScaled = false;

        // take the image quality over the decode speed
        opt.inPreferQualityOverSpeed = true;

        /* disable dithering */
        opt.inDither = false;

        return BitmapFactory.decodeFile(realPath, opt);
    }

    @Override
    protected Bitmap scale(Bitmap sourceBmp, int targetWidth, int targetHeight) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "No further scaling: take picture having dimensions: " + sourceBmp.getWidth() + "x"
                    + sourceBmp.getHeight() + "px");
        }
        // Returning the source itself, never null, means scalePicture always saves the subsampled
        // bitmap at its decoded size, even with high compression.
        return sourceBmp;
    }
}
