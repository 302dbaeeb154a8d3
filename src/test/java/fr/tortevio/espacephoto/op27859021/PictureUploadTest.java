/*
 * Exercises the Picture plugin's actions for preparing uploads, uploading, clearing the upload
 * cache and reserving pictures, plus the Remote plugin's start, through the host that the base
 * class builds and against a local ContentServerProcess. Each test gets a new server from
 * startServer, and stopServer closes it, alongside the picture host that PictureTest creates and
 * destroys. Every action takes its arguments as a JSON-array string and answers with a message
 * that the tests parse as JSON. An upload is checked by loading the fields.properties file that
 * the server writes for it under its uploads directory.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifDirectory;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.file.FileService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Preparing and uploading pictures, and reservations, through the Picture and Remote plugins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureUploadTest extends PictureTest {

    /**
     * The server that uploads and remote downloads go to; a new one is made for every test.
     */
    private ContentServerProcess mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new ContentServerProcess(0);
    }

    @After
    public void stopServer() {
        mServer.close();
    }

    /**
     * Sends one Picture action with the arguments already written as a JSON array; callers build
     * that string by concatenation, so ids and URLs go in unescaped.
     */
    private AppHost.Result picture(String action, String args) throws Exception {
        return mPictures.host.call("Picture", action, args);
    }

    /**
     * Where prepareForUpload leaves its copy: upl-pictures/<picture id>, resolved through the
     * app's FileService; the returned File need not exist.
     */
    private File preparedCopy(String name) throws Exception {
        return new File(Components.getComponents().getInstance(FileService.class)
                .getAbsolutePath("upl-pictures/" + mPictures.id(name)));
    }

    /** Uploads a picture to the stand-in and gives the fields it stored. */
    private Properties upload(String name) throws Exception {
        // The upload action only registers a request and answers with its id, which the Remote
        // start call then runs; the last argument {"order":"42"} comes back as a stored form
        // field.
        String id = new JSONObject(picture("upload", "[\"" + mPictures.id(name) + "\", \"" + mServer.url("/upload")
                + "\", {}, {}, {\"order\":\"42\"}]").message).getString("id");
        // The start call runs the request to its end, and its final status must be COMPLETE before
        // the stored files are read.
        AppHost.Result done = mPictures.host.call("Remote", "start", "[\"" + id + "\"]");
        assertEquals("COMPLETE", new JSONObject(done.message).getString("status"));
        File[] stored = mServer.uploads.listFiles();
        Properties fields = new Properties();
        // Takes the last entry that listFiles gives and loads the fields that the server kept for
        // that upload; an empty uploads directory would make the index -1 and throw.
        try (FileInputStream in = new FileInputStream(new File(stored[stored.length - 1], "fields.properties"))) {
            fields.load(in);
        }
        return fields;
    }

    @Test
    public void prepareForUploadCopiesTheExifBlockWithTheNewSizeInBothByteOrders() throws Exception {
        // Both JPEGs are checked because TestPictures writes beach.jpg in Intel byte order and
        // tower.jpg in Motorola order, so the rewritten EXIF sizes must come out right in each.
        for (String name : new String[]{"beach.jpg", "tower.jpg"}) {
            // The arguments are the picture id, 300 and false; the copy's real pixel size is read
            // back below rather than worked out from 300.
            assertTrue(picture("prepareForUpload", "[\"" + mPictures.id(name) + "\", 300, false]").ok);
            File copy = preparedCopy(name);
            java.awt.image.BufferedImage image = ImageIO.read(copy);
            ExifDirectory exif = (ExifDirectory) ImageMetadataReader.readMetadata(copy).getDirectory(ExifDirectory.class);
            // The EXIF pixel width and height must equal those of the decoded copy, so the block
            // holds the new size and not the source's 1200 x 800 or 600 x 900.
            assertEquals(name, image.getWidth(), exif.getInt(ExifDirectory.TAG_EXIF_IMAGE_WIDTH));
            assertEquals(name, image.getHeight(), exif.getInt(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT));
            // The date taken survives the copy: in milliseconds it equals the exifDate that the
            // host recorded for the original.
            assertEquals(mPictures.pictures.get(name).getLong("exifDate"), exif.getDate(ExifDirectory.TAG_DATETIME).getTime());
        }
    }

    @Test
    public void uploadSendsTheScaledCopyWithItsOwnMimeType() throws Exception {
        // The PNG is prepared first, so the upload sends the prepared copy instead of the source
        // file.
        picture("prepareForUpload", "[\"" + mPictures.id("shot.png") + "\", 300, false]");
        Properties fields = upload("shot.png");
        assertEquals("42", fields.getProperty("order"));
        // The copy goes up as a JPEG even though the source is shot.png, and its size field
        // matches the copy's length on disk.
        assertEquals("image/jpeg", fields.getProperty("file.contentType"));
        assertEquals(String.valueOf(preparedCopy("shot.png").length()), fields.getProperty("file.size"));
    }

    @Test
    public void clearUploadCacheRemovesThePreparedCopies() throws Exception {
        picture("prepareForUpload", "[\"" + mPictures.id("beach.jpg") + "\", 300, false]");
        assertTrue(preparedCopy("beach.jpg").isFile());
        assertTrue(picture("clearUploadCache", "[]").ok);
        // isFile must give null once the cache is cleared, although the copy existed just before.
        assertFalse(Components.getComponents().getInstance(FileService.class)
                .isFile("upl-pictures/" + mPictures.id("beach.jpg")) != null);
        // With no prepared copy left, the upload sends the original, so the stored size equals the
        // length of Holidays/beach.jpg.
        assertEquals(String.valueOf(PictureHost.file("Holidays", "beach.jpg").length()),
                upload("beach.jpg").getProperty("file.size"));
    }

    @Test
    public void reservationsAreKeptAndReportedAcrossARestart() throws Exception {
        String beach = mPictures.id("beach.jpg");
        String shot = mPictures.id("shot.png");
        // shot.png is reserved under two contexts and beach.jpg under one, which gives two ids
        // under order and two contexts in all.
        picture("reservePicture", "[\"" + beach + "\", \"order\"]");
        picture("reservePicture", "[\"" + shot + "\", \"order\"]");
        picture("reservePicture", "[\"" + shot + "\", \"album\"]");

        // the app starts again: a new registry reads what was kept
        mPictures.host.destroy();
        // The registry is filled again from the tommy_internal_ComponentDef array and a new host
        // is built, so only what was kept on disk can answer the calls below.
        android.app.Application app = AppHost.app();
        Components.getComponents().initComponentRegistry(app,
                app.getResources().getIdentifier("tommy_internal_ComponentDef", "array", app.getPackageName()));
        AppHost host = new AppHost(true);
        try {
            // Both counts are 2: order holds beach and shot, and the contexts are order and album.
            assertEquals(2, new JSONArray(host.call("Picture", "getReservedPictureIds", "[\"order\"]").message).length());
            assertEquals(2, new JSONArray(host.call("Picture", "getReservationContexts", "[]").message).length());
            // Releasing shot from order leaves only beach there, and its reserved copy still
            // exists.
            host.call("Picture", "releasePicture", "[\"" + shot + "\", \"order\"]");
            JSONArray info = new JSONArray(host.call("Picture", "getReservedPictureInfo", "[\"order\"]").message);
            assertEquals(1, info.length());
            assertEquals(beach, info.getJSONObject(0).getString("id"));
            assertTrue(info.getJSONObject(0).getBoolean("exists"));
            // releasePictures drops the whole album context, so the raw message is exactly
            // ["order"].
            host.call("Picture", "releasePictures", "[\"album\"]");
            assertEquals("[\"order\"]", host.call("Picture", "getReservationContexts", "[]").message);
        } finally {
            host.destroy();
        }
        // mPictures gets a fresh PictureHost, so the base class's @After destroys a live host
        // rather than the one destroyed at the restart.
        mPictures = new PictureHost();
    }

    @Test
    public void reserveRemotePictureDownloadsItForPreparePicture() throws Exception {
        new File(mServer.content, "pics").mkdirs();
        // A copy of beach.jpg is served as /content/pics/remote.jpg; reserveRemotePicture answers
        // with a request id, not a picture id.
        Files.copy(PictureHost.file("Holidays", "beach.jpg").toPath(), new File(mServer.content, "pics/remote.jpg").toPath());
        String id = new JSONObject(picture("reserveRemotePicture", "[\"" + mServer.url("/content/pics/remote.jpg")
                + "\", {}, {}, \"remote\"]").message).getString("id");
        // Only the Remote start call fetches the file, and its completion message carries the
        // pictureId that the calls below use.
        JSONObject done = new JSONObject(mPictures.host.call("Remote", "start", "[\"" + id + "\"]").message);
        String pictureId = done.getString("pictureId");
        // The downloaded picture can be prepared at 100, and it is the first id reserved under
        // remote.
        assertTrue(picture("preparePicture", "[\"" + pictureId + "\", 100, false]").ok);
        assertEquals(pictureId, new JSONArray(picture("getReservedPictureIds", "[\"remote\"]").message).getString(0));
    }

    @Test
    public void aPictureThatIsGoneShowsAsNotExisting() throws Exception {
        String tower = mPictures.id("tower.jpg");
        picture("reservePicture", "[\"" + tower + "\", \"order\"]");
        // the reserved copy is what counts: it goes, the id stays
        Files.delete(new File(Components.getComponents().getInstance(FileService.class)
                .getAbsolutePath("reservations/" + tower)).toPath());
        // The source file goes as well, so neither copy is left; getReservedPictureInfo still
        // lists the id, with exists false.
        Files.delete(PictureHost.file("Holidays", "tower.jpg").toPath());
        JSONArray info = new JSONArray(picture("getReservedPictureInfo", "[\"order\"]").message);
        assertEquals(tower, info.getJSONObject(0).getString("id"));
        assertFalse(info.getJSONObject(0).getBoolean("exists"));
    }
}
