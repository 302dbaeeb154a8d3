package de.zalreno.android.tommy.file;

import java.io.IOException;

/**
 * An exception to signal existing files or directories.
 */
public class FileExistsException extends IOException {

    private static final long serialVersionUID = -8976870164669661223L;

    /**
     * Because it is an IOException, handlers of IOException also catch it.
     */
    public FileExistsException(String message) {
        super(message);
    }

}
