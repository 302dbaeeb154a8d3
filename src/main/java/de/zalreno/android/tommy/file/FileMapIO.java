package de.zalreno.android.tommy.file;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * I/O operations for reading and writing file maps.
 */
public interface FileMapIO {
    
    /** The field number of the file entry checksum value. */
    public static final int FIELD_CHECKSUM = 3;
    
    /** The field number of the file entry size value. */
    public static final int FIELD_SIZE = 2;

    /**
     * Writes the given file map to an output stream.
     * 
     * @param output
     *            The {@link OutputStream output stream} to write the file map to. This stream will
     *            not be closed.
     * @param fileMap
     *            The {@link FileMap file map} to write.
     * @throws IOException
     *             if errors occur while writing the file map to the output stream.
     */
    public void write(OutputStream output, FileMap fileMap) throws IOException;
    
    /**
     * Returns a file map writer.
     * @param output The {@link OutputStream output stream} to write the file map to.
     * @param initialSize The initial size of the file map.
     * @return A file map writer.
     * @throws IOException if the writer could not be created.
     */
    public FileMapWriter getFileMapWriter(OutputStream output, int initialSize) throws IOException;

    /**
     * Parses the file map from an input stream.
     * 
     * @param input
     *            The {@link InputStream} to read from. This input stream will not be closed.
     * @param builder
     *            The {@link FileMap.Builder builder} where to add the parsed data. The builder will be
     *            changed and after a successful call to this method equal to a file map builder
     *            where all contents of the file map are directly added to the file map builder.
     *            The file map location and effective flag are not parsed and set by this method.
     * @throws IOException
     *             if errors occur while reading the file map from the input stream.
     */
    public void read(InputStream input, FileMap.Builder builder) throws IOException;
    
    /**
     * Parses the file map from an input stream.
     * 
     * @param input
     *            The {@link InputStream} to read from. This input stream will not be closed.
     * @param parser
     *            The callback that is invoked when parsing the file map. Parsing stops as soon
     *            as one calback method returns {@code false}.
     * @throws IOException
     *             if errors occur while reading the file map from the input stream.
     */
    public void parse(InputStream input, FileMapParseCallback parser) throws IOException;

    /**
     * Receives the parsed timestamp and file entries as they are read from the stream. Returning
     * false from either method stops parsing early, and throwing ParseException reports malformed
     * input. A callback that feeds a FileMap.Builder must pass non-null paths and checksums and
     * non-negative sizes, since the builder's addFileEntry rejects anything else.
     */
    public interface FileMapParseCallback {

        /**
         * Callback method to handle parsed timestamp entries.
         * 
         * @param ts
         *            The parsed timestamp.
         * @return Whether to continue parsing ({@code true}) or to abort ({@code false}).
         * @throws ParseException
         *             if the timestamp could not be parsed.
         */
        public boolean onTimestampParsed(long ts) throws ParseException;

        /**
         * Callback method to handle parsed file entries.
         * 
         * @param path
         *            The parsed path.
         * @param checksum
         *            The parsed checksum (i.e. a MD5-checksum).
         * @param size
         *            The parsed size.
         * @return Whether to continue parsing ({@code true}) or to abort ({@code false}).
         * @throws ParseException
         *             if the file entry could not be parsed.
         */
        public boolean onFileEntryParsed(String path, String checksum, long size)
                throws ParseException;

    }

    /**
     * Writes a file map one part at a time: a timestamp, then file entries given either whole or
     * as path, checksum and size. Being Closeable, it fits try-with-resources. The initial size
     * passed to getFileMapWriter is supplied when the writer is created, before any entry is
     * written.
     */
    public interface FileMapWriter extends Closeable {

        /**
         * Writes the timestamp entry to the file map.
         * 
         * @param ts
         *            The timestamp of the file map to add.
         * @throws IOException
         *             If an I/O error occurs
         */
        public void write(long ts) throws IOException;

        /**
         * Writes a file entry to the file map.
         * 
         * @param entry
         *            The file entry to add.
         * @throws IOException
         *             If an I/O error occurs
         */
        public void write(FileMap.FileEntry entry) throws IOException;

        /**
         * Writes a file entry to the file map.
         * 
         * @param path
         *            The path of the file entry to add.
         * @param checksum
         *            The checksum of the file entry to add.
         * @param size
         *            The size of the file entry to add.
         * @throws IOException
         *             If an I/O error occurs
         */
        public void write(String path, String checksum, long size) throws IOException;

    }

}
