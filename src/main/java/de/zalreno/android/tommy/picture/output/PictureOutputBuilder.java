package de.zalreno.android.tommy.picture.output;

import de.zalreno.android.tommy.core.output.OutputBuilder;

/**
 * An output builder to build picture data.
 * 
 * @param <T> the output type
 */
public interface PictureOutputBuilder<T> extends OutputBuilder<T> {

    /**
     * Defines the picture details.
     * 
     * @param id the ID of the picture
     * @param name the file name of the picture (only the file name)
     * @param lastModified the last modified timestamp
     * @param size the size of the picture
     * @param mimeType the mime type of the picture
     * @param isPicture whether the file is a picture
     * @param width the width of the picture
     * @param height the height of the picture
     * @param exifDate the date when the picture was created (= EXIF date)
     * @param exifOrientation the EXIF orientation of the picture
     */
    void setPicture(String id, String name, long lastModified, long size, String mimeType,
            boolean isPicture, int width, int height, long exifDate, int exifOrientation);

}
