/*
 * Puts one storage location behind path-based read, write, delete, listing and lookup calls;
 * FileServiceApi1 keeps one per FileStorageType and queries them in priority order.
 */
package de.zalreno.android.tommy.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The file storage interface defines methods to work with different file storages.
 */
public interface FileStorage {

    long getFilesize(String path);
    /**
     * The service treats null as absence from this storage and moves on to the next.
     */
    InputStream read(String path) throws IOException;
    OutputStream write(String path) throws IOException, UnsupportedOperationException;
    /**
     * Checked before write and when choosing which storages delete reaches.
     */
    boolean isWritable();
    void delete(String path) throws IOException, UnsupportedOperationException;
    Collection<String> listFiles(String folder, Pattern expression);
    Collection<String> listDirectories(String folder, Pattern expression);
    FileStorageType getType();
    boolean isFile(String path);
    boolean isDirectory(String path);
    String getAbsolutePath(String path);
}
