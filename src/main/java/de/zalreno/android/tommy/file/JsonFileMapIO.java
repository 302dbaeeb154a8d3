package de.zalreno.android.tommy.file;

import android.util.JsonReader;

import de.zalreno.android.commons.component.Component;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;

import javax.inject.Named;

/**
 * The JSON based file map reader/writer.
 */
@Component(FileMapIO.class)
@Named("JSON")
public class JsonFileMapIO implements FileMapIO {

    // @see FileMapIO#read(InputStream, de.zalreno.android.tommy.file.FileMap.Builder)
    @Override
    public void read(InputStream is, final FileMap.Builder builder) throws IOException {

        // Initialize
        if (is == null) throw new IllegalArgumentException("The input stream is null.");
        if (builder == null) throw new IllegalArgumentException("The file map builder is null.");

        // Parse json document
        FileMapParseCallback parseCallback = new FileMapParseCallback() {

            @Override
            public boolean onTimestampParsed(long ts) {
                // Always returns true, so the builder receives the whole document.
                builder.setTimestamp(ts);
                return true;
            }
            @Override
            public boolean onFileEntryParsed(String path, String checksum, long size) throws ParseException {
                try {
                    builder.addFileEntry(path, checksum, size);
                    return true;
                }
                catch(IllegalArgumentException ex) {
                    // Builder rejections become ParseException, which parseFileEntries turns into
                    // an IOException.
                    throw new ParseException(ex.getMessage(), 0);
                }
            }
        };
        this.parse(is, parseCallback);
    }
    @Override
    public void parse(InputStream is, FileMapParseCallback parseCallback) throws IOException {


        // Initialize
        if (is == null) throw new IllegalArgumentException("The input stream is null.");
        if (parseCallback == null) throw new IllegalArgumentException("The callback is null.");
        // Closing the reader also closes the given input stream.
        try (JsonReader reader = new JsonReader(new InputStreamReader(is))) {
            parseFileEntries(reader, parseCallback);
        }
    }

    /**
     * Parses the file entries from the JSON reader. Each file entry will be send to the call back
     * listener. The first invalid entry will cause an {@link IOException}.
     *
     * @param reader The JSON reader.
     * @param parseCallback The parse callback that will be notified for every entry.
     *
     * @throws IOException Either in case of a read error or in case of an invalid file entry.
     */
    protected void parseFileEntries(JsonReader reader, FileMapParseCallback parseCallback) throws IOException {

        // Parse array containing all file descriptions
        reader.beginObject();
        // Keys may appear in any order. Unknown keys are skipped.
        while (reader.hasNext()) {
            String name = reader.nextName();

            // Parse file array
            if (name.equals("files")) {
                reader.beginArray();
                while(reader.hasNext()) {
                    // When the callback returns false, parsing stops at once without consuming the
                    // rest of the document. parse still closes the reader.
                    if(!parseFileEntry(reader, parseCallback)) return;
                }
                reader.endArray();
            }

            // Process timestamp
            else if (name.equals("ts")) {

                boolean result;
                try {
                    result = parseCallback.onTimestampParsed(reader.nextLong());
                } catch (ParseException ex) {
                    throw new IOException("The file map entry is invalid: " + ex.getMessage(), ex);
                }
                if (!result) return;
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Parses one entry and notifies the call back if necessary.
     *
     * @param reader The JSON reader.
     * @param callback The parse callback that will be notified for every entry.
     * @return {@code true} to continue parsing or {@code false} to stop.
     *
     * @throws IOException Either in case of a read error or in case of an invalid file entry.
     */
    protected boolean parseFileEntry(JsonReader reader, FileMapParseCallback callback) throws IOException {

        // Parse single file description
        String path = null;
        String checksum = null;
        // Missing fields reach the callback as a null path or checksum and a size of -1.
        long size = -1;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("path")) {
                path = reader.nextString();
            }
            else if (name.equals("md5")) {
                // The JSON key "md5" carries the checksum.
                checksum = reader.nextString();
            }
            else if (name.equals("size")) {
                size = reader.nextLong();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Add path to list (return false to abort parsing)
        try {
            return callback.onFileEntryParsed(path, checksum, size);
        } catch (ParseException ex) {
            throw new IOException("The file map entry is invalid: " + ex.getMessage(), ex);
        }
    }


    // @see FileMapIO#write(OutputStream, FileMap)
    @Override
    public void write(OutputStream os, FileMap fileMap) throws IOException {

        // Check basic arguments
        if (os == null) throw new IllegalArgumentException("The output stream is null.");
        if (fileMap == null) throw new IllegalArgumentException("The file map is null.");

        // Write the file map with checksum and size fields
        try (FileMapWriter writer = this.getFileMapWriter(os, FIELD_CHECKSUM)) {
            writer.write(fileMap.getTimestamp());
            for (FileMap.FileEntry entry : fileMap.getEntries()) {
                writer.write(entry);
            }
        }
    }

    @Override
    public FileMapWriter getFileMapWriter(OutputStream os, int fieldsMask) throws IOException {

        if (os == null) throw new IllegalArgumentException("The output stream is null.");
        // The caller must close the writer to complete the JSON document.
        return new JsonFileMapWriter(os, fieldsMask);
    }

    public class JsonFileMapWriter implements FileMapWriter {

        private final int mFields;
        private final BufferedWriter mWriter;
        private boolean mFirstFile;
        private Long mTs;

        JsonFileMapWriter(OutputStream os, int fieldsMask) throws IOException {

            mWriter = new BufferedWriter(new OutputStreamWriter(os));
            mFields = fieldsMask;
            mFirstFile = true;
            // The opening object holds "$schema", so every later field can start with ",\n".
            mWriter.write("{ \"$schema\": \"http://schemas.vendor.example/pgx/incremental-update/v1#files\"");
        }

        @Override
        public void write(long timestamp) throws IOException {

            // Before the first file entry the timestamp is written immediately. Afterwards it is
            // held until close so it lands after the files array.
            if (mFirstFile) {
                this.writeTs(timestamp);
            }
            else {
                mTs = timestamp;
            }
        }
        private void writeTs(long timestamp) throws IOException{

            mWriter.write(",\n\"ts\":");
            mWriter.write(String.valueOf(timestamp));
        }

        @Override
        public void write(FileMap.FileEntry fileEntry) throws IOException {
            write(fileEntry.getPath(), fileEntry.getChecksum(), fileEntry.getSize());
        }

        @Override
        public void write(String path, String checksum, long filesize) throws IOException {

            if (path == null) throw new IllegalArgumentException("The path is null.");

            // The first entry opens the "files" array and later entries are separated by commas.
            // For example: {"$schema":…,"ts":5,"files":[{"path":"a","md5":"m","size":3}]}.
            if (mFirstFile) {
                mFirstFile = false;
                mWriter.write(",\n\"files\":[\n");
            }
            else {
                mWriter.write(",\n");
            }
            mWriter.write("{\"path\":\"");
            // Escape backslashes and quotes to keep the JSON document valid
            mWriter.write(path.replace("\\", "\\\\").replace("\"", "\\\""));
            mWriter.write("\"");
            // md5 is written only when both low bits are set. Mask 2 writes size only.
            if ((mFields & FIELD_CHECKSUM) == FIELD_CHECKSUM) {
                mWriter.write(",\"md5\":\"");
                mWriter.write(checksum);
                mWriter.write("\"");
            }
            if ((mFields & FIELD_SIZE) == FIELD_SIZE) {
                mWriter.write(",\"size\":");
                mWriter.write(String.valueOf(filesize));
            }
            mWriter.write("}");
        }

        @Override
        public void close() throws IOException {

            // The array is closed only if it was opened, so a map without entries has no "files"
            // key.
            if (!mFirstFile) {
                mWriter.write("]");
            }
            if (mTs != null) {
                this.writeTs(mTs);
            }
            mWriter.write("}");
            // Also closes the underlying output stream.
            mWriter.close();
        }
    }
}
