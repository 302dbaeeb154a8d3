/*
 * Checks the Text plugin's fonts against a device font folder filled with the machine's DejaVu
 * files and a content server that serves custom fonts with JSON definitions. Each test gets its
 * own server and host. start fills /data/fonts only if that folder is absent, then puts three
 * definitions and their font files into the server's content, and stop removes the folder only if
 * start made it. update runs the Update plugin's prepare and perform against the server and waits
 * a second before a test lists fonts, reads the pgxfont CSS or renders. Each render returns an id
 * that the tests open as a PNG page or upload through the Remote plugin. The native graphics mode
 * makes Robolectric draw real pixels.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Fonts: the device's system fonts (named from their TrueType name table), custom fonts that an
 * update brings, the font CSS scheme, and uploading a rendered text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontsTest {

    /** The machine's fonts that stand in for the device's and the content's font files. */
    private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu");
    /** One of the directories where the app looks for the device's system fonts. */
    private static final File SYSTEM_FONTS = new File("/data/fonts");

    /**
     * Set only when start created SYSTEM_FONTS, so stop never deletes a folder that existed before
     * the test.
     */
    private boolean mMadeSystemFonts;
    private AppHost mHost;
    private ContentServerProcess mServer;

    @Before
    public void start() throws Exception {
        // An existing folder is used as it is, and nothing is copied into it.
        if (!SYSTEM_FONTS.exists()) {
            assertTrue("Cannot make " + SYSTEM_FONTS, SYSTEM_FONTS.mkdirs());
            mMadeSystemFonts = true;
            // The names Plain.ttf and PlainBold.ttf do not carry the family, so a listed "DejaVu
            // Sans" can only come from inside the font file.
            Files.copy(new File(DEJAVU, "DejaVuSans.ttf").toPath(), new File(SYSTEM_FONTS, "Plain.ttf").toPath());
            Files.copy(new File(DEJAVU, "DejaVuSans-Bold.ttf").toPath(), new File(SYSTEM_FONTS, "PlainBold.ttf").toPath());
        }
        // Full speed, rate 0, and a fresh content folder for each test.
        mServer = new ContentServerProcess(0);
        copy("DejaVuSerif.ttf", "fonts/Bistro-Regular.ttf");
        copy("DejaVuSerif-Bold.ttf", "fonts/Bistro-Bold.ttf");
        copy("DejaVuSansMono.ttf", "fonts/Typewriter.ttf");
        // Bistro has a regular file, a bold file and a French display name, while Typewriter below
        // has only a regular file.
        mServer.put("fonts/bistro.json", "{\"name\":\"Bistro\",\"displayNames\":{\"c\":\"Bistro\",\"fr\":\"Bistro (serif)\"},"
                + "\"regular\":\"Bistro-Regular.ttf\",\"bold\":\"Bistro-Bold.ttf\"}");
        mServer.put("fonts/typewriter.json", "{\"name\":\"Typewriter\",\"displayNames\":{\"c\":\"Typewriter\"},"
                + "\"regular\":\"Typewriter.ttf\"}");
        // This definition has no name field but points at a valid font file, which is what the
        // skipped-definition test relies on.
        mServer.put("fonts/nameless.json", "{\"displayNames\":{\"c\":\"No name\"},\"regular\":\"Typewriter.ttf\"}");
        mHost = new AppHost(true);
    }

    @After
    public void stop() throws Exception {
        // The host goes down before the server it may still be talking to.
        mHost.destroy();
        mServer.close();
        if (mMadeSystemFonts) {
            // The copied fonts are removed first, since File.delete only removes an empty
            // directory.
            for (File f : SYSTEM_FONTS.listFiles()) {
                f.delete();
            }
            SYSTEM_FONTS.delete();
        }
    }

    private void copy(String machineFont, String path) throws Exception {
        File target = new File(mServer.content, path);
        target.getParentFile().mkdirs();
        Files.copy(new File(DEJAVU, machineFont).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Installs the content's fonts as an update, and waits for the font manager to reload. */
    private void update() throws Exception {
        // prepare takes the URL of the server's file map; perform downloads from /files and has to
        // answer COMPLETE.
        mHost.call("Update", "prepare", "[\"" + mServer.url("/filemap") + "\", {}, {}]");
        assertEquals("COMPLETE", new JSONObject(mHost.call("Update", "perform",
                "[\"" + mServer.url("/files") + "\", true, {}, {}]").message).getString("status"));
        mHost.sleep(1000);
    }

    /**
     * Keys each entry by its name plus " bold" and " italic" where those flags are set; for
     * example, name Bistro with bold true and italic false gives "Bistro bold", so the styles of
     * one family stay apart in the set.
     */
    private Set<String> fonts() throws Exception {
        JSONArray fonts = new JSONArray(mHost.call("Text", "fonts", "[]").message);
        Set<String> styles = new HashSet<>();
        for (int i = 0; i < fonts.length(); i++) {
            JSONObject font = fonts.getJSONObject(i);
            styles.add(font.getString("name") + (font.getBoolean("bold") ? " bold" : "") + (font.getBoolean("italic") ? " italic" : ""));
        }
        return styles;
    }

    @Test
    public void fontsListsSystemFontsByTheirFamilyAndTheFontsAnUpdateBrings() throws Exception {
        Set<String> before = fonts();
        assertTrue(before.toString(), before.contains("DejaVu Sans"));
        assertTrue(before.toString(), before.contains("DejaVu Sans bold"));
        // Before the update there is no Bistro font to list.
        assertFalse(before.contains("Bistro"));

        update();
        Set<String> after = fonts();
        assertTrue(after.toString(), after.contains("Bistro") && after.contains("Bistro bold") && after.contains("Typewriter"));
        assertTrue(after.contains("DejaVu Sans"));
        // Reads the list again because fonts() keeps only names and styles, and the display names
        // are needed here.
        JSONArray fonts = new JSONArray(mHost.call("Text", "fonts", "[]").message);
        for (int i = 0; i < fonts.length(); i++) {
            if (fonts.getJSONObject(i).getString("name").equals("Bistro")) {
                // The French display name from bistro.json reaches the list unchanged.
                assertEquals("Bistro (serif)", fonts.getJSONObject(i).getJSONObject("displayNames").getString("fr"));
            }
        }
    }

    @Test
    public void theFontSchemeGivesTheCssFontFaceList() throws Exception {
        update();
        String css = new String(mHost.open("pgxfont://fonts").body, "UTF-8");
        assertTrue(css, css.contains("@font-face { font-family: 'Bistro'; font-weight: bold; font-style: normal; src: url('file://"));
        assertTrue(css, css.contains("Bistro-Bold.ttf') format('truetype');}"));
        assertTrue(css, css.contains("font-family: 'Typewriter'"));
    }

    @Test
    public void aTextInTheCustomFontDrawsInThatFont() throws Exception {
        update();
        // The plugin answers with a JSON string; wrapping it in brackets parses it as a
        // one-element array, which yields the id to open as a PNG page.
        AppHost.Page plain = mHost.open(new JSONArray("[" + mHost.call("Text", "renderThumbnailImage",
                "[\"<html style=\\\"font-size:6mm\\\"><p>Hamburg</p></html>\", 80, 20, 400]").message + "]").getString(0));
        AppHost.Page mono = mHost.open(new JSONArray("[" + mHost.call("Text", "renderThumbnailImage",
                "[\"<html style=\\\"font-size:6mm\\\"><p style=\\\"font-family:Typewriter\\\">Hamburg</p></html>\", 80, 20, 400]").message
                + "]").getString(0));
        assertEquals(200, mono.status);
        // Comparing the hashes of the two byte arrays is a quick check that the two images differ
        // at all.
        assertNotEquals(java.util.Arrays.hashCode(plain.body), java.util.Arrays.hashCode(mono.body));
        // a monospaced "Hamburg" is wider than the default one
        assertTrue(inkWidth(mono.body) > inkWidth(plain.body));
    }

    /**
     * Returns the largest x of any pixel whose alpha, the top byte of getRGB, is above 0x80, that
     * is, the right edge of the ink; a half-opaque 0x80 does not count, and an image with no ink
     * gives 0.
     */
    private static int inkWidth(byte[] png) throws Exception {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
        int right = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) >>> 24) > 0x80) {
                    right = Math.max(right, x);
                }
            }
        }
        return right;
    }

    @Test
    public void textUploadSendsTheRenderedPng() throws Exception {
        // renderProductionImage answers with the id of the rendered text, parsed the same way as
        // the thumbnail id.
        String textId = new JSONArray("[" + mHost.call("Text", "renderProductionImage",
                "[\"<html style=\\\"font-size:6mm\\\"><p>Carte postale</p></html>\", 80, 40, 300]").message + "]").getString(0);
        // upload takes the render id, the target URL and extra form fields, here order 99, and
        // answers with a transfer id that Remote.start then runs.
        String id = new JSONObject(mHost.call("Text", "upload", "[\"" + textId + "\", \"" + mServer.url("/upload")
                + "\", {}, {}, {\"order\":\"99\"}]").message).getString("id");
        assertEquals("COMPLETE", new JSONObject(mHost.call("Remote", "start", "[\"" + id + "\"]").message).getString("status"));
        Properties fields = new Properties();
        // Reads back the form fields that the server saved for this upload, the only one made on
        // this fresh server.
        try (FileInputStream in = new FileInputStream(new File(mServer.uploads, "1/fields.properties"))) {
            fields.load(in);
        }
        assertEquals("99", fields.getProperty("order"));
        assertEquals("image/png", fields.getProperty("file.contentType"));
        // The uploaded file is named after the render id with .png added.
        assertEquals(textId + ".png", fields.getProperty("file.name"));
    }

    @Test
    public void aDefinitionWithoutNameIsSkipped() throws Exception {
        update();
        Set<String> fonts = fonts();
        // The definition without a name is dropped, while Typewriter, which uses the same font
        // file, is still listed.
        assertFalse(fonts.toString(), fonts.contains("No name"));
        assertTrue(fonts.contains("Typewriter"));
    }
}
