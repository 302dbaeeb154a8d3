/*
 * Drives the Update plugin's actions (status, resumable, timestamp, prepare, perform, cancel,
 * rollback, clean) through mHost calls whose arguments are JSON array strings. Each test that
 * needs content starts its own ContentServerProcess, fills it with files and stops it afterwards.
 * The tests expect this sequence: prepare reports an updateTs and a downloadSize and moves the
 * status to PREPARED, then perform installs the files and makes timestamp answer that updateTs.
 * Installed files are read back through the File plugin. One test instead drives
 * ResourceUpdateBatch and FileUpdateBatch directly, through the FileService component, to check
 * that rollback and cleanup work.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.ResourceStorageEditor;
import de.zalreno.android.tommy.file.batch.FileUpdateBatch;
import de.zalreno.android.tommy.file.batch.ResourceUpdateBatch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content updates through the Update plugin, from the content stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePluginTest extends HostTest {

    private ContentServerProcess mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.close();
        }
    }

    private JSONObject update(String action, String args) throws Exception {
        AppHost.Result result = mHost.call("Update", action, args);
        // A reply that is not a JSON object, such as a bare true, is wrapped as {"result":true},
        // so every caller can read it from a JSONObject.
        return new JSONObject(result.message.startsWith("{") ? result.message : "{\"result\":" + result.message + "}");
    }

    private JSONObject prepare() throws Exception {
        // The arguments are the file map URL followed by two empty objects.
        return update("prepare", "[\"" + mServer.url("/filemap") + "\", {}, {}]");
    }

    private JSONObject perform(boolean fileMapUpload) throws Exception {
        // With fileMapUpload true, the tests expect a POST to /files; with false, they expect the
        // GET to /files that the cancel test sees resuming with a Range header.
        return update("perform", "[\"" + mServer.url("/files") + "\", " + fileMapUpload + ", {}, {}]");
    }

    private String readText(String path) throws Exception {
        AppHost.Result result = mHost.call("File", "readText", "[\"" + path + "\"]");
        // The message is a JSON string literal, so it is wrapped as {"t":...} to unquote it. A
        // failed call gives null, which is how the removal test shows that a file is gone.
        return result.ok ? new JSONObject("{\"t\":" + result.message + "}").getString("t") : null;
    }

    @Test
    public void statusResumableAndTimestampFollowTheUpdate() throws Exception {
        mServer = new ContentServerProcess(0);
        mServer.put("texts/hello.txt", "hello");
        // Before any prepare, the expected answers are status OK, not resumable, and timestamp -1.
        assertEquals("OK", update("status", "[]").getString("status"));
        assertFalse(update("resumable", "[]").getBoolean("resumable"));
        assertEquals(-1, update("timestamp", "[]").getLong("ts"));

        long ts = prepare().getLong("updateTs");
        assertEquals("PREPARED", update("status", "[]").getString("status"));
        JSONObject resumable = update("resumable", "[]");
        assertTrue(resumable.getBoolean("resumable"));
        // A prepared update is resumable, and its timestamp is the updateTs that prepare returned.
        assertEquals(ts, resumable.getLong("timestamp"));

        perform(true);
        assertEquals("OK", update("status", "[]").getString("status"));
        // After perform, the timestamp becomes the prepared updateTs.
        assertEquals(ts, update("timestamp", "[]").getLong("ts"));
    }

    @Test
    public void prepareReportsTheUpdateAndPerformInstallsIt() throws Exception {
        mServer = new ContentServerProcess(0);
        mServer.put("texts/hello.txt", "Bonjour");
        // a directory name that sorts between "a" and "a/b"
        mServer.put("a/x.txt", "x");
        mServer.put("a-b/y.txt", "y");
        mServer.put("a/b/z.txt", "z");
        // The call is started rather than called so that every result it sends, including
        // progress, is collected in call.results.
        AppHost.Call call = mHost.start("Update", "prepare", "[\"" + mServer.url("/filemap") + "\", {}, {}]", null);
        assertTrue(mHost.await(call, 60000));
        List<AppHost.Result> progress = call.results;
        // More than one result must arrive, and the first must have keep set, meaning progress is
        // reported before the final answer.
        assertTrue(progress.size() > 1 && progress.get(0).keep);
        JSONObject prepared = new JSONObject(progress.get(progress.size() - 1).message);
        assertEquals("COMPLETE", prepared.getString("status"));
        assertTrue(prepared.getBoolean("updateAvailable"));
        // The total is 7 bytes for "Bonjour" plus one byte each for x, y and z, which makes 10.
        assertEquals(10, prepared.getLong("downloadSize"));

        assertEquals("COMPLETE", perform(true).getString("status"));
        assertTrue(mServer.log().contains("POST /files Range=null"));
        assertEquals("Bonjour", readText("texts/hello.txt"));
        // Reading the nested file back shows the folder that sorts between a and a/b did not
        // disturb the install.
        assertEquals("z", readText("a/b/z.txt"));
        assertEquals(prepared.getLong("updateTs"), update("timestamp", "[]").getLong("ts"));
    }

    @Test
    public void aSecondUpdateInstallsTheChangesAndRemovesWhatLeftTheMap() throws Exception {
        mServer = new ContentServerProcess(0);
        mServer.put("texts/hello.txt", "v1");
        mServer.put("texts/old.txt", "old");
        prepare();
        perform(false);

        mServer.put("texts/hello.txt", "v2");
        mServer.put("texts/new.txt", "new");
        // Deleting the file from the content folder drops it from the next file map.
        new File(mServer.content, "texts/old.txt").delete();
        JSONObject prepared = prepare();
        // Only changed or new content counts: "v2" (2 bytes) plus "new" (3 bytes) gives 5, while
        // the removed old.txt adds nothing.
        assertEquals(5, prepared.getLong("downloadSize"));
        perform(true);
        assertEquals("v2", readText("texts/hello.txt"));
        assertEquals("new", readText("texts/new.txt"));
        assertEquals(null, readText("texts/old.txt"));
    }

    @Test
    public void cancelPausesAndPerformResumesThenRollbackAndCleanReturnToOk() throws Exception {
        // Unlike the other tests, the server is made with 100 and gets a 300000-byte file, so the
        // download is still running when cancel comes one second later.
        mServer = new ContentServerProcess(100);
        byte[] big = new byte[300000];
        // The fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(big);
        mServer.put("texts/hello.txt", "hello");
        new File(mServer.content, "data").mkdirs();
        Files.write(new File(mServer.content, "data/big.bin").toPath(), big);
        prepare();
        AppHost.Call download = mHost.start("Update", "perform", "[\"" + mServer.url("/files") + "\", false, {}, {}]", null);
        mHost.sleep(1000);
        update("cancel", "[]");
        assertTrue(mHost.await(download, 5000));
        assertEquals("CANCELLED", new JSONObject(download.results.get(download.results.size() - 1).message).getString("status"));
        // A cancelled perform goes back to PREPARED rather than OK, which is what lets the next
        // perform resume.
        assertEquals("PREPARED", update("status", "[]").getString("status"));

        assertEquals("COMPLETE", perform(false).getString("status"));
        // The resumed download must ask for the rest of the body from a nonzero offset. The server
        // log is the failure message.
        assertTrue(mServer.log().toString(), mServer.log().stream().anyMatch(l -> l.matches("GET /files Range=bytes=[1-9][0-9]*-")));
        assertEquals("hello", readText("texts/hello.txt"));

        prepare();
        // Both rollback and clean bring a PREPARED update back to OK.
        update("rollback", "[]");
        assertEquals("OK", update("status", "[]").getString("status"));
        prepare();
        update("clean", "[]");
        assertEquals("OK", update("status", "[]").getString("status"));
    }

    @Test
    public void rollbackWithNothingToUndoAnswersAndLetsTheNextCallRun() throws Exception {
        // The call is started and awaited with a limit, so a rollback that never answers fails the
        // test within 5 seconds instead of blocking it. The following clean must still get an
        // answer.
        AppHost.Call rollback = mHost.start("Update", "rollback", "[]", null);
        assertTrue(mHost.await(rollback, 5000));
        // The reply of clean is not a JSON object, so it is read under "result".
        assertEquals("OK", update("clean", "[]").getString("result"));
    }

    /** Writes a text to the protected storage and gives its file. */
    private static File protectedText(FileService files, String path, String text) throws Exception {
        try (java.io.OutputStream out = files.write(path, FileStorageType.PROTECTED)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return new File(files.getAbsolutePath(path));
    }

    @Test
    public void rollingBackChainedMovesRestoresEachFileAndCleanupDropsTheBackups() throws Exception {
        FileService files = Components.getComponents().getInstance(FileService.class);
        File a = protectedText(files, "batch/a.txt", "A");
        File b = protectedText(files, "batch/b.txt", "B");
        File c = protectedText(files, "batch/c.txt", "C");
        File backups = Files.createTempDirectory("backups").toFile();
        // The moves are chained: a goes to b, then b goes to c. The test expects perform to leave
        // only c, and rollback to put A, B and C back in their own files.
        ResourceUpdateBatch batch = ResourceUpdateBatch.Builder.newBuilder(backups)
                .moveFile("batch/a.txt", "batch/b.txt").moveFile("batch/b.txt", "batch/c.txt").build();
        DefaultProgressMonitor monitor = new DefaultProgressMonitor((source, message) -> { });
        // The editor is closed only after both perform and rollback have used it.
        try (ResourceStorageEditor editor = files.createResourceStorageEditor()) {
            batch.perform(monitor, files, editor);
            assertFalse(a.exists() || b.exists());
            batch.rollback(monitor, files, editor);
        }
        assertEquals("A", new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8));
        assertEquals("B", new String(Files.readAllBytes(b.toPath()), StandardCharsets.UTF_8));
        assertEquals("C", new String(Files.readAllBytes(c.toPath()), StandardCharsets.UTF_8));
        batch.cleanup();
        // Cleanup must delete the whole backup folder given to the builder.
        assertFalse(backups.exists());

        File fileBackups = Files.createTempDirectory("backups").toFile();
        // FileUpdateBatch takes absolute paths and needs no FileService or editor. Here it copies
        // a.txt to d.txt in the same folder, and only the removal of its backup folder is checked.
        FileUpdateBatch fileBatch = FileUpdateBatch.Builder.newBuilder(fileBackups)
                .copyFile(a.getPath(), new File(a.getParentFile(), "d.txt").getPath()).build();
        fileBatch.perform(monitor);
        fileBatch.rollback(monitor);
        fileBatch.cleanup();
        assertFalse(fileBackups.exists());
    }

    @Test
    public void aServerThatIsNotThereEndsInAConnectionError() throws Exception {
        // The test expects nothing to listen on port 1 of localhost, so prepare must end with
        // ERROR_CONNECTION instead of throwing.
        JSONObject result = update("prepare", "[\"http://localhost:1/filemap\", {}, {}]");
        assertEquals("ERROR_CONNECTION", result.getString("status"));
    }
}
