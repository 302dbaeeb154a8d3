package de.zalreno.android.tommy.picture;

import android.graphics.Bitmap;

import de.zalreno.android.tommy.core.TommyException;

import java.io.OutputStream;

/**
 * Interface for picture scaling components.
 */
public interface PictureScaler {

    /**
     * Scale a picture stored in a file to be within a given max. dimension (width and height).
     *
     * @param sourceFile The file to scale, not <code>null</code>.
     * @param maxDimension The max. width and height of the scaled picture.
     * @param quality Flag for scaling a high quality variant. Otherwise a quick scaled thumbnail.
     * @param to The target output stream, not <code>null</code>.
     * @return The output format of the scaled image or <code>null</code> if the picture type is not
     *          supported.
     * @throws IllegalArgumentException When a parameter is invalid.
     * @throws TommyException when scaling fails.
     */
    Bitmap.CompressFormat scalePicture(String sourceFile, int maxDimension, boolean quality,
            OutputStream to) throws IllegalArgumentException, TommyException;

    /**
     * Get the max. dimension supported by this scaling component.
     *
     * @return The supported max. dimension.
     */
    int getMaxSupportedDimension();

}
