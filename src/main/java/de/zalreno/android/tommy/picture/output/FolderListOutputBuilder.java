package de.zalreno.android.tommy.picture.output;

import de.zalreno.android.tommy.core.output.OutputBuilder;

/**
 * An output builder to build list of folders.
 * 
 * @param <T> the output type
 */
public interface FolderListOutputBuilder<T> extends OutputBuilder<T> {

    /**
     * Add a folder to the folder list.
     * @param id the folder ID
     * @param name the folder name
     * @param picCount the number of pictures in the folder
     */
    void addFolder(String id, String name, int picCount);
    
}
