package de.zalreno.android.tommy.file;

import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.UrlDispatcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * The remote file service.
 */
public interface FileService extends UrlDispatcher {

    /**
     * Creates a new resource storage editor.
     * 
     * @return A new resource storage editor.
     * @throws IOException
     *             if errors occur while creating the resource storage editor.
     */
    public ResourceStorageEditor createResourceStorageEditor() throws IOException;

    /**
     * Tells whether the file located at a relative path exists as directory and on which location.
     * 
     * @param filename
     *            The relative path to check for existence.
     * @return null if the file does not exist as directory on any location or one of the
     *         {@link FileStorageType types} describing the location of the directory.
     */
    public FileStorageType isDirectory(String filename);

    /**
     * Tells whether the file located at a relative path exists and on which location.
     * 
     * @param filename
     *            The relative path to check for existence.
     * @return null if the file does not exist.
     * @throws IllegalArgumentException
     *             If the filename was null or empty.
     */
    public FileStorageType isFile(String filename) throws IllegalArgumentException;

    /**
     * Returns a local file at a relative path.
     * 
     * @param filename
     *            The relative path to read.
     * @return A {@link LocalFile public file abstraction}.
     * @throws IllegalArgumentException
     *             If the filename was null or empty.
     * @throws FileNotFoundException
     *             If no file existed at the specified relative filename.
     * @throws IOException
     *             if errors occured while reading the file.
     */
    public LocalFile read(String filename) throws IllegalArgumentException, FileNotFoundException,
            IOException;

    /**
     * Returns a local output stream for a file at a relative path.
     * 
     * @param filename
     *            The file name to write.
     * @param storageType
     *            The {@link FileStorageType type} describing the location where to write the file.
     * @return A new output stream for the file located at the relative path.
     * @throws IllegalArgumentException
     *             if the filename was null or empty.
     * @throws FileExistsException
     *             if the file already existed.
     * @throws IOException
     *             if errors occur while creating the output stream.
     */
    public OutputStream write(String filename, FileStorageType storageType)
            throws IllegalArgumentException, FileExistsException, IOException;

    /**
     * Deletes a local filename at a relative path.
     * 
     * @param filename
     *            The filename to delete.
     * @throws IllegalArgumentException
     *             if the filename was null or empty.
     * @throws IOException
     *             if the filename could not be deleted.
     */
    public void delete(String filename) throws IllegalArgumentException, IOException;

    /**
     * Lists files in a relative directory and filters by filename.
     * 
     * @param relativePath
     *            The relative directory to list.
     * @param namePattern
     *            An expression to filter listed filenames.
     * @return A collection of filenames.
     * @throws IllegalArgumentException
     *             related to {@link java.util.regex.Pattern}.
     */
    public Collection<String> listFiles(String relativePath, String namePattern)
            throws IllegalArgumentException;
    
    /**
     * Lists directories in a relative directory and filters by filename.
     * 
     * @param relativePath
     *            The relative directory to list.
     * @param namePattern
     *            An expression to filter listed filenames.
     * @return A collection of filenames.
     * @throws IllegalArgumentException
     *             related to {@link java.util.regex.Pattern}.
     */
    public Collection<String> listDirectories(String relativePath, String namePattern)
            throws IllegalArgumentException;

    /**
     * Returns the absolute path of a file at a relative path.
     * 
     * <p>
     * First, the writable part of the file storage is checked for the location of the file. If not
     * existing, the application part is checked.
     * </p>
     * 
     * @param relativePath
     *            The relative path of a specific file in the file storage.
     * @return The absolute path of the file for writing.
     * @throws IllegalArgumentException
     *             if the relative path was null or empty.
     * @throws FileNotFoundException
     *             if the given relative path was not valid anymore.
     */
    public String getAbsolutePath(String relativePath) throws IllegalArgumentException,
            FileNotFoundException;

    /**
     * Returns a fully qualified URI for a relative file path.
     * <p>
     * First, the writable part of the file storage is checked for the location of the file. If not
     * existing, the application part is checked.
     * </p>
     * 
     * @param relativePath
     *            The relative path of a specific file.
     * @return A fully qualified file URI pointing to the specified file.
     * @throws IllegalArgumentException
     *             if the relative path was null or empty.
     */
    public String getUri(String relativePath) throws IllegalArgumentException;

}
