/*
 * Scales pictures by delegating to other PictureScaler components named in the configuration. The
 * constructor resolves one cascade scaler per configured name plus a separate high-quality scaler.
 * A call with quality set goes only to the high-quality scaler. Any other call tries the cascade
 * scalers in configuration order, skipping those that cannot reach the requested dimension. The
 * first non-null result is returned, and if none succeeds the call fails with a TommyException.
 */
package de.zalreno.android.tommy.picture;

import android.graphics.Bitmap;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.config.Configuration;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Composite scaler implementation that contains a cascade of single scalers,
 * based on their supported dimension.
 */
@Component(PictureScaler.class)
@ApiVersion(value = 1)
@Singleton
public class PictureScalerApi1 implements PictureScaler {

    private static final String TAG = "PictureScaler";

    /**
     * Insertion order is the order the cascade tries scalers. A name listed twice in the
     * configuration keeps a single entry at its first position.
     */
    private final LinkedHashMap<String, PictureScaler> mScalers;

    private final PictureScaler mHQScaler;

    /**
     * Largest max dimension reported by the cascade scalers, never below 1. The high-quality
     * scaler's own limit is not taken into account.
     */
    private final int mMaxDim;

    @Inject
    PictureScalerApi1(Configuration configuration) {

        boolean doLog = Log.isLoggable(TAG, Log.DEBUG);

        mScalers = new LinkedHashMap<>();
        List<String> scalers = configuration.getStrings("pgx_PictureApi_Scaler");
        // Construction fails when the list is empty, so the cascade always has at least one entry.
        if (scalers.size() == 0) {
            throw new IllegalStateException("No picture scalers are configured.");
        }

        Components components = Components.getComponents();
        // Starting at 1 sets the floor of the result. Scalers reporting 1024 and 4096 give 4096,
        // and if every scaler reports 0 the result stays 1.
        int maxAllowedDim = 1;
        for (String name : scalers) {

            PictureScaler scaler = components.getInstance(name, PictureScaler.class);
            mScalers.put(name, scaler);

            int maxDim = scaler.getMaxSupportedDimension();
            maxAllowedDim = Math.max(maxAllowedDim, maxDim);

            if (doLog) {
                Log.d(TAG, "Picture scaler (config: " + name + "; class: "
                        + scaler.getClass().getSimpleName() + "; maxDim: " + maxDim
                        + ") enabled by configuration.");
            }
        }

        mMaxDim = maxAllowedDim;

        if (doLog) {
            Log.d(TAG, "Max allowed image dimension for picture scaling: " + mMaxDim);
        }

        // Looked up under its own key, independently of the cascade list, so it need not appear
        // among the cascade scalers.
        String hqName = configuration.getString("pgx_PictureApi_HQScaler");
        mHQScaler = components.getInstance(hqName, PictureScaler.class);

        if (doLog) {
            Log.d(TAG, "High quality picture scaler (config: " + hqName + "; class: "
                    + mHQScaler.getClass().getSimpleName() + ") enabled by configuration.");
        }

    }

    @Override
    public int getMaxSupportedDimension() {
        return mMaxDim;
    }

    @Override
    public Bitmap.CompressFormat scalePicture(String sourceFile, int maxDimension, boolean quality,
            OutputStream to) throws IllegalArgumentException, TommyException {

        if (sourceFile == null) {
            throw new IllegalArgumentException("The source file is null.");
        }
        if (maxDimension < 1) {
            throw new IllegalArgumentException("The dimension is lower than 1.");
        }
        if (to == null) {
            throw new IllegalArgumentException("The output stream is null.");
        }

        // The start time is taken only when debug logging is on, so elapsed times are only
        // computed and logged in that case.
        boolean doLog = Log.isLoggable(TAG, Log.DEBUG);
        long start = 0;

        if (doLog) {

            start = System.currentTimeMillis();

            Log.d(TAG, "Scaling picture (" + (quality ? "high" : "thumb") + " quality) '"
                    + sourceFile + "' to dimension: " + maxDimension);
        }

        // Use high quality scaler when quality was requested.
        if (quality) {

            // This path never falls back to the cascade. Any exception, including a
            // TommyException, is wrapped in a new one with EC_SCALING_FAILED, and a null result is
            // returned unchanged.
            try {

                Bitmap.CompressFormat result =  mHQScaler.scalePicture(
                        sourceFile, maxDimension, quality, to);
                if (doLog) {
                    Log.d(TAG, "Picture scaling finished (took: "
                            + (System.currentTimeMillis() - start) + "ms)");
                }
                return result;
            }
            catch (Exception e) {
                throw new TommyException(PictureService.EC_SCALING_FAILED, "Error while scaling picture "
                        + "(high quality): " + sourceFile, e);
            }
        }

        // Try scaler strategies by cascade.
        for (Map.Entry<String, PictureScaler> entry : mScalers.entrySet()) {

            PictureScaler scaler = entry.getValue();

            // For a request of 2048, a scaler reporting 1024 is skipped and one reporting 4096 is
            // tried.
            if (scaler.getMaxSupportedDimension() < maxDimension) {

                if (doLog) {
                    Log.d(TAG, "Skip picture scaler '" + entry.getKey() + "' because of requested "
                            + "dimension is not supported.");
                }

                continue;
            }

            if (doLog) {
                Log.d(TAG, "Try scaling strategy: " + entry.getKey());
            }

            try {

                Bitmap.CompressFormat result =  scaler.scalePicture(
                            sourceFile, maxDimension, quality, to);

                // Null means the picture type is unsupported by this scaler, so the loop moves on
                // to the next one.
                if (result != null) {

                    if (doLog) {
                        Log.d(TAG, "Picture scaling finished (took: "
                                + (System.currentTimeMillis() - start) + "ms)");
                    }

                    return result;
                }

            }
            catch (Exception e) {
                // The failure is only logged and the next scaler is tried.
                Log.e(TAG, "Error while scaling picture using scaler '"
                        + scaler.getClass().getSimpleName() + "': " + e.getMessage(), e);
            }
        }

        // Reached when every scaler was skipped, returned null or threw, for example when the
        // requested dimension exceeds every scaler's limit. No cause is attached.
        throw new TommyException(PictureService.EC_SCALING_FAILED, "Error while scaling picture: " + sourceFile);
    }

}
