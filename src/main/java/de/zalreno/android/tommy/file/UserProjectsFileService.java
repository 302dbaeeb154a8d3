/*
 * Declares operations on the user's project files: loading a file as a LocalFile, saving a given
 * number of bytes from a stream, deleting, renaming, checking existence, and listing a directory
 * by file type as JSON.
 */
package de.zalreno.android.tommy.file;

import de.zalreno.android.tommy.core.LocalFile;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * The UserProjectsFileService interacts with the applications files.
 */

public interface UserProjectsFileService {

    LocalFile load(String fileName) throws IOException;

    void save(String fileName, InputStream dataInputStream, int bytes) throws IOException;

    void delete(String fileName) throws IOException;

    String list(String path, String fileType) throws JSONException;

    boolean fileExists(String targetFile);

    void rename(String source, String dest) throws IOException;
}
