package de.zalreno.android.tommy.picture;

import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.exif.ExifThumbnail;

import java.io.IOException;

/**
 * Interface for obtaining exif data from a file.
 */
public interface ExifHandler {

    /**
     * Get the date when the given picture has been taken.
     *
     * @param filePath The path to the file, not <code>null</code>.
     * @return The timestamp of the date or <code>null</code>, if no Exif data is available.
     */
    Long getExifDate(String filePath);

    /**
     * Get a thumbnail from a file.
     *
     * @param filePath The path to the file, not <code>null</code>.
     * @return A new {@link ExifThumbnail} instance, when a thumbnail is available.
     *              Otherwise, <code>null</code>.
     * @throws IOException If an io error occurs.
     */
    ExifThumbnail getExifThumbnail(String filePath) throws IOException;


    /**
     * Patches exif metadata.
     *
     * @param fileId The file id to obtain meta data.
     * @param root The root to patch.
     *
     * @throws TommyException If the file is not available.
     */
    void patchExifData(String fileId, String root) throws TommyException;

}
