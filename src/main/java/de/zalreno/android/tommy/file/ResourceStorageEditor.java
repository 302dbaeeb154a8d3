/*
 * Declares operations for writing and deleting resource files, writing and reading a file map,
 * cleanup and commit. Extending AutoCloseable lets callers hold an editor in try-with-resources.
 */
package de.zalreno.android.tommy.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ResourceStorageEditor extends AutoCloseable {

    OutputStream write(String file) throws IOException;

    void delete(String file) throws IOException;

    void cleanup();

    OutputStream writeFileMap() throws IOException;

    InputStream readFileMap() throws FileNotFoundException;

    void commit() throws IOException;

}
