package de.zalreno.android.tommy.picture;

import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureOutputBuilder;

/**
 * View on folders and pictures.
 */
public interface FolderView {

    /**
     * Get a list of folders.
     */
    void getFolders(FolderListOutputBuilder<?> output) throws TommyException;

    /**
     * Get a list of pictures matching a specified folder.
     *
     * @param directory The folder URL.
     */
    void getPictures(String directory, PictureListOutputBuilder<?> output)
            throws TommyException;

    /**
     * Get a picture file.
     * 
     * @param id The picture id.
     */
    void getPicture(long id, String path, long size, PictureOutputBuilder<?> output)
            throws TommyException;

}
