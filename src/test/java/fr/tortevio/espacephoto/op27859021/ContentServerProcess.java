/*
 * Launches stubs/ContentServer.java as a separate JVM, run straight from the source file, with
 * port 0, two fresh temp folders and a rate, and merges its stderr into its stdout. The
 * constructor blocks until the first output line announces the port. After that a daemon thread
 * copies every later line into a list, and log() takes snapshots of that list under the same lock.
 * Tests write files into content with put, build URLs with url, read what was received from
 * uploads, and call close to destroy the process.
 */
package fr.tortevio.espacephoto.op27859021;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/ContentServer.java on loopback for a test, and keeps the requests it logs. */
public final class ContentServerProcess implements AutoCloseable {

    public final File content;
    public final File uploads;
    public final int port;
    private final Process mProcess;
    private final List<String> mLog = new ArrayList<>();

    /** Starts the stand-in on a free port, for a new content folder; rate in KiB/s, 0 for full speed. */
    public ContentServerProcess(int rate) throws IOException {
        content = Files.createTempDirectory("content").toFile();
        uploads = Files.createTempDirectory("uploads").toFile();
        // Starts the java launcher of the JVM that runs the tests; port 0 lets the server pick a
        // free port, which it then prints.
        mProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ContentServer.java", "0", content.getPath(), uploads.getPath(), String.valueOf(rate))
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server writes its first line; null means the process ended before
        // printing anything.
        final String first = out.readLine();
        if (first == null || !first.startsWith("listening on ")) {
            mProcess.destroy();
            throw new IOException("The content server did not start: " + first);
        }
        // For example, a first line "listening on 41234" gives port 41234.
        port = Integer.parseInt(first.substring("listening on ".length()).trim());
        // The output has to be drained for as long as the process runs, or a full pipe can stall
        // the server; as a daemon, this thread does not keep the test JVM alive.
        final Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (mLog) {
                        mLog.add(line);
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    /** Writes a content file. */
    public void put(String path, String text) throws IOException {
        final File f = new File(content, path);
        // Creates any missing parent folders, so nested paths such as fonts/a.ttf work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The request lines logged so far. */
    public List<String> log() {
        synchronized (mLog) {
            // Returns a copy, so callers can iterate over it while the reader thread keeps
            // appending.
            return new ArrayList<>(mLog);
        }
    }

    @Override
    public void close() {
        mProcess.destroy();
    }
}
