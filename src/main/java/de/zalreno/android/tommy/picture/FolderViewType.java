package de.zalreno.android.tommy.picture;

/**
 * The type of a folder view.
 */
public enum FolderViewType {

    /**
     * Directory listing.
     */
    DIRECTORY

}
