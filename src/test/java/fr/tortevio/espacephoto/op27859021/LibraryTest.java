/*
 * Exercises the app's shared libraries directly, using AppHost.app() only as the Application: the
 * simplepng writers, splitter and reader, the SQLite open helper with its script providers and the
 * SqlHelper queries, the two progress monitors, and the file, stream, hash and debug utilities.
 * PNG output is checked both by the library's own reader and by ImageIO, so two decoders have to
 * agree on the pixels. Databases are opened at version 1 and then at version 2 so that the upgrade
 * runs. Refusals are checked through the exception type each library throws.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.zalreno.android.commons.database.AssetsSqlScriptProvider;
import de.zalreno.android.commons.database.ClassPathSqlScriptProvider;
import de.zalreno.android.commons.database.DataRuntimeException;
import de.zalreno.android.commons.database.DatabaseOpenHelper;
import de.zalreno.android.commons.database.DefaultSqlBatch;
import de.zalreno.android.commons.database.EmptyRowMapper;
import de.zalreno.android.commons.database.SqlHelper;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.progress.HandlerProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.util.EncryptionUtils;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.cordova.debug.DebugUtil;
import de.zalreno.android.tommy.file.remote.TrustAllCertificatesManager;
import de.zalreno.simplepng.AlphaSplittedPngWriter;
import de.zalreno.simplepng.AlphaSplitter;
import de.zalreno.simplepng.DefaultPngWriter;
import de.zalreno.simplepng.PngInfo;
import de.zalreno.simplepng.SimplePngReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own libraries: PNG files, the SQLite helper, progress monitors, utilities. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** 3 x 2 RGBA pixels. */
    private static final byte[] RGBA = {
            (byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 128, 0, 0, (byte) 255, 0,
            10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120};

    /**
     * Each row buffer starts with PNG's filter-type byte; the test requires it to be 0, meaning no
     * filter, and keeps only the pixel bytes after it, so the result compares directly with the
     * raw input.
     */
    private static byte[] readRows(SimplePngReader reader) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        byte[] row = reader.obtainImageRowBuffer();
        // Reads as many rows as the header gives as the height, 2 for every image built by info().
        for (int y = 0; y < reader.getInfo().getHeight(); y++) {
            reader.readImageRowWithNoFilterByte(row);
            assertEquals(0, row[0]);
            rows.write(row, 1, row.length - 1);
        }
        return rows.toByteArray();
    }

    /**
     * Always 3 by 2, which matches the 24 bytes of RGBA at 4 bytes per pixel, or 6 bytes when
     * grayscale has no alpha.
     */
    private static PngInfo info(boolean gray, boolean alpha, int dpi) {
        return PngInfo.Builder.newBuilder().setWidth(3).setHeight(2).setGrayscaled(gray).setAlpha(alpha).setDpi(dpi).build();
    }

    @Test
    public void pngWritersAndReaderKeepThePixelsAndTheDpi() throws Exception {
        ByteArrayOutputStream rgba = new ByteArrayOutputStream();
        try (DefaultPngWriter writer = new DefaultPngWriter(info(false, true, 300), rgba)) {
            // The whole 24 bytes make two complete rows of 3 pixels times 4 bytes.
            writer.writeImageRows(RGBA, RGBA.length);
        }
        try (SimplePngReader reader = new SimplePngReader(new ByteArrayInputStream(rgba.toByteArray()))) {
            // The dpi given when writing comes back from the written file's header.
            assertEquals(300, reader.getInfo().getDpi());
            assertTrue(reader.getInfo().hasAlpha());
            assertArrayEquals(RGBA, readRows(reader));
        }
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(rgba.toByteArray()));
        // Pixel (1,0) is bytes 4 to 7 of RGBA, 0, 255, 0 and 128, which ImageIO gives as ARGB
        // 0x8000ff00, alpha first.
        assertEquals(0x8000ff00, decoded.getRGB(1, 0));

        // gray
        byte[] gray = {0, 127, (byte) 255, 1, 2, 3};
        ByteArrayOutputStream grayPng = new ByteArrayOutputStream();
        try (DefaultPngWriter writer = new DefaultPngWriter(info(true, false, 72), grayPng)) {
            writer.writeImageRows(gray, gray.length);
        }
        // In the gray image, sample (1,0) is the second byte of the first row, 127.
        assertEquals(127, ImageIO.read(new ByteArrayInputStream(grayPng.toByteArray())).getRaster().getSample(1, 0, 0));

        // the same rows as an RGB and an alpha file, written or split
        ByteArrayOutputStream rgb = new ByteArrayOutputStream();
        ByteArrayOutputStream alpha = new ByteArrayOutputStream();
        // Writes the colour channels to one stream and the alpha channel to the other in a single
        // pass over the rows.
        try (AlphaSplittedPngWriter writer = new AlphaSplittedPngWriter(info(false, true, 300), rgb, alpha)) {
            writer.writeImageRows(RGBA, RGBA.length);
        }
        File rgbFile = File.createTempFile("rgb", ".png");
        File alphaFile = File.createTempFile("alpha", ".png");
        // Splitting the combined PNG afterwards has to give files byte-identical to the ones
        // written split.
        AlphaSplitter.split(new SimplePngReader(new ByteArrayInputStream(rgba.toByteArray())), rgbFile, alphaFile);
        assertArrayEquals(rgb.toByteArray(), Files.readAllBytes(rgbFile.toPath()));
        assertArrayEquals(alpha.toByteArray(), Files.readAllBytes(alphaFile.toPath()));
        try (SimplePngReader reader = new SimplePngReader(new FileInputStream(alphaFile))) {
            // The alpha file holds every fourth byte of RGBA: 255, 128 and 0 from the first row,
            // and 40, 80 and 120 from the second.
            assertArrayEquals(new byte[]{(byte) 255, (byte) 128, 0, 40, 80, 120}, readRows(reader));
        }
        // Without its alpha channel, pixel (1,0) reads as fully opaque green, 0xff00ff00.
        assertEquals(0xff00ff00, ImageIO.read(rgbFile).getRGB(1, 0));

        // incomplete rows are refused
        try (DefaultPngWriter writer = new DefaultPngWriter(info(false, true, 0), new ByteArrayOutputStream())) {
            // 5 bytes are fewer than one 12-byte row, 3 pixels times 4, so the writer throws
            // instead of writing a partial row.
            writer.writeImageRows(RGBA, 5);
            fail("5 bytes are no row");
        } catch (IllegalArgumentException expected) {
            // refused
        }

        // a palette image is refused, a file that ends in a checksum ends the read
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        // ImageIO writes an indexed-colour BufferedImage as a palette PNG, the colour type that
        // the reader refuses.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_INDEXED), "png", palette);
        // Each read runs on its own thread and has ten seconds to finish, so a reader that loops
        // on bad input fails the test instead of hanging it.
        java.util.concurrent.ExecutorService reading = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            // The second input is the valid RGBA file cut off after its first 31 bytes.
            for (byte[] png : new byte[][]{palette.toByteArray(), Arrays.copyOf(rgba.toByteArray(), 31)}) {
                assertTrue(reading.submit(() -> {
                    try (SimplePngReader reader = new SimplePngReader(new ByteArrayInputStream(png))) {
                        reader.getInfo();
                        return false;
                    } catch (IOException expected) {
                        return true;
                    }
                }).get(10, java.util.concurrent.TimeUnit.SECONDS));
            }
        } finally {
            // shutdownNow interrupts a read that is still stuck, so the worker thread does not
            // outlive the test.
            reading.shutdownNow();
        }
    }

    @Test
    public void databaseHelperCreatesUpgradesQueriesAndRunsBatches() throws Exception {
        Application app = AppHost.app();
        // Opens "notes" at version 1 with scripts taken from the class path; the query passes the
        // row id 1 as a bind argument.
        SQLiteDatabase v1 = DatabaseOpenHelper.getInstance(app, "notes", 1,
                ClassPathSqlScriptProvider.getDefaultClassPathSqlScriptProvider(), "notes-classpath").getWritableDatabase();
        assertEquals("first", SqlHelper.queryForObject(v1, "SELECT title FROM note WHERE id = ?", c -> c.getString(0), 1));
        v1.close();
        // The same name at version 2 upgrades the existing database, and the done column read next
        // has to exist after that upgrade.
        SQLiteDatabase v2 = DatabaseOpenHelper.getInstance(app, "notes", 2,
                ClassPathSqlScriptProvider.getDefaultClassPathSqlScriptProvider(), "notes-classpath").getWritableDatabase();
        assertEquals(Long.valueOf(1), SqlHelper.queryForObject(v2, "SELECT done FROM note WHERE id = ?", c -> c.getLong(0), 1));

        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{2, "second"});
        rows.add(new Object[]{3, "it's third"});
        // DefaultSqlBatch binds each Object[] in the list as the arguments of one row's insert.
        SqlHelper.executeBatch(v2, "INSERT INTO note (id, title) VALUES (?, ?)", new DefaultSqlBatch(rows));
        // A bind argument carries the apostrophe without any SQL quoting.
        SqlHelper.execute(v2, "UPDATE note SET done = 1 WHERE title = ?", "it's third");
        // The rows with done = 1, ordered by id, are row 1, marked by the upgrade, and row 3,
        // updated just above.
        assertEquals(Arrays.asList("first", "it's third"),
                SqlHelper.queryForList(v2, "SELECT title FROM note WHERE done = ? ORDER BY id", c -> c.getString(0), 1));
        // With EmptyRowMapper the list comes back empty even though the table holds three rows.
        assertTrue(SqlHelper.queryForList(v2, "SELECT title FROM note", EmptyRowMapper.ROW_MAPPER).isEmpty());
        try {
            // queryForObject refuses a result of three rows with DataRuntimeException.
            SqlHelper.queryForObject(v2, "SELECT title FROM note", c -> c.getString(0));
            fail("three rows are not one");
        } catch (DataRuntimeException expected) {
            // refused
        }
        v2.close();

        // The assets provider, with the same name and version but a different last argument, gives
        // a row 1 titled "from assets" rather than "first", so the class-path database is not the
        // one opened here.
        SQLiteDatabase fromAssets = DatabaseOpenHelper.getInstance(app, "notes", 2,
                AssetsSqlScriptProvider.getDefaultAssetsSqlScriptProvider(), "notes-assets").getWritableDatabase();
        assertEquals("from assets", SqlHelper.queryForObject(fromAssets, "SELECT title FROM note WHERE id = ?", c -> c.getString(0), 1));
        fromAssets.close();

        try {
            // With no scripts to find for "missing", opening the database throws
            // DataRuntimeException rather than creating an empty one.
            DatabaseOpenHelper.getInstance(app, "missing", 1,
                    ClassPathSqlScriptProvider.getDefaultClassPathSqlScriptProvider()).getWritableDatabase();
            fail("no script for 'missing'");
        } catch (DataRuntimeException expected) {
            // refused
        }
        // a blank delta pattern is refused by both providers
        try {
            // A delta pattern made only of whitespace counts as blank.
            ClassPathSqlScriptProvider.getClassPathSqlScriptProvider("schema.sql", "  ");
            fail("blank delta pattern");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            AssetsSqlScriptProvider.getAssetsSqlScriptProvider("schema.sql", "  ");
            fail("blank delta pattern");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void progressMonitorsReportToTheirReceiverOrHandler() throws Exception {
        List<ProgressMessage> received = new ArrayList<>();
        // The receiver lambda gets each fired message, and the fluent calls build up the monitor's
        // state before each fire.
        DefaultProgressMonitor direct = new DefaultProgressMonitor((monitor, message) -> received.add(message));
        direct.setTotal(4).working("copy").worked(3).fireNotification(true);
        direct.error(new IOException("disk")).errorCode(507).setFinished("ERROR").fireNotification(true);
        // The first message carries the worked count 3 and the task name "copy".
        assertEquals(3, received.get(0).getWorked());
        assertEquals("copy", received.get(0).getTask());
        assertTrue(received.get(1).hasFinished());
        // The error code set together with the exception comes back as the message's exception
        // code.
        assertEquals(Integer.valueOf(507), received.get(1).getExceptionCode());

        List<ProgressMessage> handled = new ArrayList<>();
        // This Handler sits on the main looper, so a fired message is only handled once that
        // looper runs, which is why AppHost.idle comes before the asserts.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(HandlerProgressMonitor.obtainMessage(msg));
            }
        };
        HandlerProgressMonitor monitor = new HandlerProgressMonitor(handler, 0);
        monitor.setTotal(10).working("upload").worked(5).fireNotification(false);
        // an error code without an exception, as a full disk reports it
        monitor.errorCode(507).setFinished("ERROR").fireNotification(true);
        // Runs the main looper until both posted messages have been handled.
        AppHost.idle();
        assertEquals(5, handled.get(0).getWorked());
        // The total set before firing travels with the first message.
        assertEquals(10, handled.get(0).getTotal());
        assertEquals("ERROR", handled.get(1).getStatus());
        assertEquals(Integer.valueOf(507), handled.get(1).getExceptionCode());
        try {
            // A bare Message that carries no progress is refused.
            HandlerProgressMonitor.obtainMessage(new Message());
            fail("a message without progress");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void fileStreamHashAndDebugUtilities() throws Exception {
        File dir = Files.createTempDirectory("utils").toFile();
        File source = new File(dir, "a.txt");
        Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File copy = new File(dir, "sub/b.txt");
        // The copy creates the missing sub folder for its target.
        FileUtils.copy(source, copy);
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        File moved = new File(dir, "other/c.txt");
        FileUtils.move(copy, moved);
        // Moving the file removes it from its old place.
        assertFalse(copy.exists());
        try {
            // Moving onto an existing file throws and leaves the source where it was.
            FileUtils.move(source, moved);
            fail("the target exists");
        } catch (IOException expected) {
            assertTrue(source.exists());
        }
        // Deletes the whole tree, including a.txt, the emptied sub folder and other/c.txt.
        FileUtils.delete(dir);
        assertFalse(dir.exists());
        // The extension is matched without regard to case, so .JPG gives image/jpeg, and a folder
        // in the path does not matter.
        assertEquals("image/jpeg", FileUtils.guessMimeType("Photo.JPG"));
        assertEquals("application/json", FileUtils.guessMimeType("a/index.json"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An input of 70000 bytes checks that the copy keeps going to the end of the stream.
        StreamUtils.copy(new ByteArrayInputStream(new byte[70000]), out);
        assertEquals(70000, out.size());

        assertEquals("5d41402abc4b2a76b9719d911017c592", EncryptionUtils.getMd5Hex("hello"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", EncryptionUtils.getMd5Hex(""));

        // Clearing and then setting the debuggable flag on the app's info shows that isDebugMode
        // follows each change.
        AppHost.app().getApplicationInfo().flags &= ~android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(DebugUtil.isDebugMode(AppHost.app()));
        AppHost.app().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(DebugUtil.isDebugMode(AppHost.app()));
        TrustAllCertificatesManager trustAll = new TrustAllCertificatesManager();
        trustAll.checkServerTrusted(null, "RSA");
        assertNull(trustAll.getAcceptedIssuers());
        assertTrue(TrustAllCertificatesManager.getTrustingSSLSocketFactory() != null);
    }
}
