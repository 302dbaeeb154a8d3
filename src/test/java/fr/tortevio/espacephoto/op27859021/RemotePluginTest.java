/*
 * Drives the Remote plugin's start, pause, resume, abort, isPaused and isQueued actions on uploads
 * and downloads that the Picture plugin registers, against a ContentServerProcess on loopback.
 * Each test creates mServer itself, with 0, or with 300 where a download must be cut off midway,
 * and stopServer closes it. start runs either blocking through call or in the background through
 * host.start, whose Call gathers every result message, so progress and the final status can be
 * checked after await. The downloads that get interrupted fetch a large noise JPEG that bigPicture
 * writes into the server's content.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Running, pausing, resuming and aborting requests through the Remote plugin, on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemotePluginTest extends PictureTest {

    /**
     * Each test here assigns it, either directly or through interruptedDownload, and stopServer
     * closes it after every test.
     */
    private ContentServerProcess mServer;

    @After
    public void stopServer() {
        mServer.close();
    }

    private JSONObject remote(String action, String id) throws Exception {
        String message = mPictures.host.call("Remote", action, "[\"" + id + "\"]").message;
        // A message that does not start with '{' becomes an empty object, so callers that only
        // trigger an action can ignore the reply, while reading a key from it would throw.
        return new JSONObject(message.startsWith("{") ? message : "{}");
    }

    private String download(String url) throws Exception {
        // Registers a download under the remote context and gives back the request id; nothing is
        // fetched until start.
        return new JSONObject(mPictures.host.call("Picture", "reserveRemotePicture",
                "[\"" + url + "\", {}, {}, \"remote\"]").message).getString("id");
    }

    private String upload(String name) throws Exception {
        // Registers an upload of a sample picture with order 7 as a form field; the returned id is
        // what start, pause and abort take.
        return new JSONObject(mPictures.host.call("Picture", "upload", "[\"" + mPictures.id(name) + "\", \""
                + mServer.url("/upload") + "\", {}, {}, {\"order\":\"7\"}]").message).getString("id");
    }

    /** A picture of 1.1 MB of noise, on the stand-in. */
    private void bigPicture() throws Exception {
        java.awt.image.BufferedImage noise = new java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The fixed seed 7 gives the same pixels on every run, and random colours compress poorly,
        // so the 1600 x 1200 JPEG stays large.
        Random random = new Random(7);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1600; x++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        new File(mServer.content, "pics").mkdirs();
        javax.imageio.ImageIO.write(noise, "jpg", new File(mServer.content, "pics/big.jpg"));
    }

    /**
     * Starts a download of 1.1 MB from the slow stand-in, pauses or aborts it on its way, checks
     * the status its start call ends with, and gives the request's id.
     */
    private String interruptedDownload(String action, String status) throws Exception {
        // The server is started with 300 rather than 0, as in the other test that pauses a request
        // while it still runs.
        mServer = new ContentServerProcess(300);
        bigPicture();
        String id = download(mServer.url("/content/pics/big.jpg"));
        // start runs in the background; after a 1000 ms sleep the action is sent, the start call
        // must then end within 5000 ms, and its last result must carry the expected status.
        AppHost.Call call = mPictures.host.start("Remote", "start", "[\"" + id + "\"]", null);
        mPictures.host.sleep(1000);
        remote(action, id);
        assertTrue(mPictures.host.await(call, 5000));
        assertEquals(status, new JSONObject(call.results.get(call.results.size() - 1).message).getString("status"));
        return id;
    }

    @Test
    public void startRunsAnUploadAndADownloadToTheEnd() throws Exception {
        mServer = new ContentServerProcess(0);
        AppHost.Call call = mPictures.host.start("Remote", "start", "[\"" + upload("beach.jpg") + "\"]", null);
        assertTrue(mPictures.host.await(call, 60000));
        // The first result is marked keep and more follow, so the upload reports progress as
        // repeated results before its final COMPLETE.
        assertTrue(call.results.size() > 1 && call.results.get(0).keep);
        assertEquals("COMPLETE", new JSONObject(call.results.get(call.results.size() - 1).message).getString("status"));
        // The first stored upload is in folder 1 and holds order 7 and the original length of
        // beach.jpg, since nothing was prepared.
        File stored = new File(mServer.uploads, "1");
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(new File(stored, "fields.properties"))) {
            fields.load(in);
        }
        assertEquals("7", fields.getProperty("order"));
        assertEquals(String.valueOf(PictureHost.file("Holidays", "beach.jpg").length()), fields.getProperty("file.size"));

        Files.copy(PictureHost.file("Screens", "shot.png").toPath(), new File(mServer.content, "shot.png").toPath());
        AppHost.Call download = mPictures.host.start("Remote", "start", "[\"" + download(mServer.url("/content/shot.png")) + "\"]", null);
        assertTrue(mPictures.host.await(download, 60000));
        // the progress counts the bytes up to the file's size
        long size = PictureHost.file("Screens", "shot.png").length();
        boolean counted = false;
        for (AppHost.Result result : download.results) {
            JSONObject progress = new JSONObject(result.message);
            // The |= keeps counted true once any DOWNLOAD result has worked and total both equal
            // to the file's length; later results cannot reset it.
            counted |= "DOWNLOAD".equals(progress.getString("status")) && progress.getLong("worked") == size
                    && progress.getLong("total") == size;
        }
        assertTrue(download.results.toString(), counted);
        JSONObject downloaded = new JSONObject(download.results.get(download.results.size() - 1).message);
        assertEquals("COMPLETE", downloaded.getString("status"));
        // The finished download reports the id under which the picture was stored.
        assertTrue(downloaded.has("pictureId"));
    }

    @Test
    public void pauseStopsAndResumeContinuesADownloadWhereItStopped() throws Exception {
        String id = interruptedDownload("pause", "PAUSED");
        // A paused request is not queued again on its own.
        assertTrue(remote("isPaused", id).getBoolean("isPaused"));
        assertFalse(remote("isQueued", id).getBoolean("isQueued"));

        assertEquals("COMPLETE", remote("resume", id).getString("status"));
        // The server log must hold a GET of the same file with a Range starting at a nonzero byte,
        // such as bytes=65536-, so resume went on from the bytes already fetched.
        assertTrue(mServer.log().toString(), mServer.log().stream().anyMatch(
                l -> l.matches("GET /content/pics/big.jpg Range=bytes=[1-9][0-9]*-")));

        // pause [] stops every request; an upload resumes from its start
        String upload = upload("tower.jpg");
        // The upload was only registered, never started, yet it counts as paused afterwards and
        // still finishes on resume.
        mPictures.host.call("Remote", "pause", "[]");
        assertTrue(remote("isPaused", upload).getBoolean("isPaused"));
        assertEquals("COMPLETE", remote("resume", upload).getString("status"));
    }

    private boolean keepsScreenOn() {
        // After AppHost.idle, reads whether FLAG_KEEP_SCREEN_ON is set in the window attributes of
        // the host's activity.
        AppHost.idle();
        return (mPictures.host.activity().getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void aRequestPausedWhileItWaitsCanResume() throws Exception {
        mServer = new ContentServerProcess(300);
        bigPicture();
        String[] ids = new String[2];
        AppHost.Call[] calls = new AppHost.Call[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = download(mServer.url("/content/pics/big.jpg"));
            calls[i] = mPictures.host.start("Remote", "start", "[\"" + ids[i] + "\"]", null);
            // queued in this order
            while (!remote("isQueued", ids[i]).getBoolean("isQueued")) {
                mPictures.host.sleep(10);
            }
        }
        // the second waits behind the first
        remote("pause", ids[1]);
        remote("pause", ids[0]);
        // Its background start then ends with PAUSED; the request leaves the queue, counts as
        // paused, and resume still carries it to COMPLETE.
        assertTrue(mPictures.host.await(calls[1], 5000));
        assertEquals("PAUSED", new JSONObject(calls[1].results.get(calls[1].results.size() - 1).message).getString("status"));
        assertFalse(remote("isQueued", ids[1]).getBoolean("isQueued"));
        assertTrue(remote("isPaused", ids[1]).getBoolean("isPaused"));
        assertEquals("COMPLETE", remote("resume", ids[1]).getString("status"));
    }

    @Test
    public void abortEndsRequestsForGood() throws Exception {
        String running = interruptedDownload("abort", "ABORTED");
        // Starting an aborted id again answers with errorCode 11, and the activity no longer keeps
        // the screen on.
        assertEquals(11, remote("start", running).getInt("errorCode"));
        assertFalse(keepsScreenOn());

        // abort [] also ends the requests that wait
        String waiting = upload("tower.jpg");
        mPictures.host.call("Remote", "abort", "[]");
        // The upload was registered but never started, yet after abort [] its start answers with
        // the same code 11.
        assertEquals(11, remote("start", waiting).getInt("errorCode"));
    }

    @Test
    public void errorStatusesAndAMissingServerEndInErrors() throws Exception {
        mServer = new ContentServerProcess(0);
        // A path that the server does not serve makes start answer not ok, with status ERROR.
        AppHost.Result notFound = mPictures.host.call("Remote", "start",
                "[\"" + download(mServer.url("/content/missing.jpg")) + "\"]");
        assertFalse(notFound.ok);
        assertEquals("ERROR", new JSONObject(notFound.message).getString("status"));
        AppHost.Result refused = mPictures.host.call("Remote", "start",
                "[\"" + download("http://localhost:1/missing.jpg") + "\"]");
        assertEquals("ERROR_CONNECTION", new JSONObject(refused.message).getString("status"));
    }
}
