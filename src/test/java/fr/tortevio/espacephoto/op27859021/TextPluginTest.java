package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.util.EncryptionUtils;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.simplepng.SimplePngReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Styled text drawn into PNG images through the Text plugin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPluginTest extends HostTest {

    /**
     * Text at 5 mm in one paragraph; on 80 mm drawn 400 px wide that is 5 px per mm, so a font
     * size of 25 px.
     */
    private static final String TEXT = "<html style=\"font-size:5mm\"><p>Bonjour Paris</p></html>";

    private static String quote(String text) {
        // Escapes the double quotes in the markup so the text can sit inside the argument array.
        return JSONObject.quote(text);
    }

    private String thumbnailUrl(String text, int widthMm, int heightMm, int px) throws Exception {
        AppHost.Result result = mHost.call("Text", "renderThumbnailImage",
                "[" + quote(text) + ", " + widthMm + ", " + heightMm + ", " + px + "]");
        assertTrue(result.toString(), result.ok);
        // The message is a bare JSON string, so it is wrapped in brackets and read back as the
        // first element to unquote it; a failed call stops the test with the result as its
        // message.
        return new org.json.JSONArray("[" + result.message + "]").getString(0);
    }

    private BufferedImage thumbnail(String text, int widthMm, int heightMm, int px) throws Exception {
        // Opening the URL must give image/png, and the body is decoded in memory.
        AppHost.Page page = mHost.open(thumbnailUrl(text, widthMm, heightMm, px));
        assertEquals("image/png", page.mimeType);
        return ImageIO.read(new ByteArrayInputStream(page.body));
    }

    /** The rows in which some pixel is drawn: first and last. */
    private static int[] inkRows(BufferedImage image) {
        int first = -1;
        int last = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) >>> 24) > 0x80 && (image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    // first keeps the first row with a drawn pixel and last moves on to every
                    // later such row; the break stops scanning a row at its first drawn pixel. A
                    // blank image gives {-1, -1}.
                    first = first < 0 ? y : first;
                    last = y;
                    break;
                }
            }
        }
        return new int[]{first, last};
    }

    @Test
    public void thumbnailUrlGivesAPngOfTheTargetWidthShowingTheText() throws Exception {
        String url = thumbnailUrl(TEXT, 80, 40, 400);
        assertTrue(url, url.startsWith("pgxtext://"));
        BufferedImage image = thumbnail(TEXT, 80, 40, 400);
        // 400 px across 80 mm is 5 px per mm, so 40 mm gives a height of 200 px; at least one row
        // must hold ink.
        assertEquals(400, image.getWidth());
        assertEquals(200, image.getHeight());
        assertTrue(inkRows(image)[0] >= 0);
    }

    @Test
    public void productionImageIsWrittenAtTheDpiWithTheDpiRecorded() throws Exception {
        // This message is also a bare JSON string, here the id of the written file.
        String id = new org.json.JSONArray("[" + mHost.call("Text", "renderProductionImage",
                "[" + quote(TEXT) + ", 80, 40, 300]").message + "]").getString(0);
        File png = new File(Components.getComponents().getInstance(FileService.class)
                .getAbsolutePath("production-text-images/" + id + ".png"));
        try (SimplePngReader reader = new SimplePngReader(new FileInputStream(png))) {
            // The pixel size is millimetres divided by 25.4 and multiplied by the dpi, then
            // rounded: 80 mm at 300 is 944.88, so 945, and 40 mm is 472.44, so 472; the PNG also
            // records 300 as its dpi.
            assertEquals(Math.round(80 / 25.4f * 300), reader.getInfo().getWidth());
            assertEquals(Math.round(40 / 25.4f * 300), reader.getInfo().getHeight());
            assertEquals(300, reader.getInfo().getDpi());
        }
        // the scheme serves it too
        AppHost.Page page = mHost.open("pgxtext://" + id);
        assertEquals(200, page.status);
        assertEquals(Math.round(80 / 25.4f * 300), ImageIO.read(new ByteArrayInputStream(page.body)).getWidth());
    }

    @Test
    public void isTextCroppedTellsWhetherTheTextFits() throws Exception {
        // The 5 mm text fits in 80 x 40 mm, while a long sentence at 30 mm does not, so cropped is
        // true for it.
        assertFalse(new JSONObject(mHost.call("Text", "isTextCropped", "[" + quote(TEXT) + ", 80, 40, 300]").message)
                .getBoolean("cropped"));
        String big = "<html style=\"font-size:30mm\"><p>Bonjour tout le monde et bonne journee</p></html>";
        assertTrue(new JSONObject(mHost.call("Text", "isTextCropped", "[" + quote(big) + ", 80, 40, 300]").message)
                .getBoolean("cropped"));
    }

    @Test
    public void anImageWhoseCacheEntryIsGoneIsRenderedAgainAndClearCacheEmptiesTheCaches() throws Exception {
        String url = thumbnailUrl(TEXT, 80, 40, 400);
        File cache = new File(AppHost.app().getExternalCacheDir(), "text-img");
        // Every file in the external text-img cache is deleted, so the image has no entry on disk.
        for (File f : cache.listFiles()) {
            f.delete();
        }
        // the memory cache still has it; the app started again (a new registry) has not
        mHost.destroy();
        android.app.Application app = AppHost.app();
        Components.getComponents().initComponentRegistry(app,
                app.getResources().getIdentifier("tommy_internal_ComponentDef", "array", app.getPackageName()));
        mHost = new AppHost(true);
        // The 200 with a width of 400 shows that the image was drawn again from its stored
        // definition after the registry and host were rebuilt.
        AppHost.Page again = mHost.open(url);
        assertEquals(200, again.status);
        assertEquals(400, ImageIO.read(new ByteArrayInputStream(again.body)).getWidth());

        // clearCache must answer ok, and after it the same URL no longer resolves.
        assertTrue(mHost.call("Text", "clearCache", "[]").ok);
        // the stored definition is gone too
        assertEquals(404, mHost.open(url).status);
    }

    @Test
    public void stylesTakeEffect() throws Exception {
        // em line heights follow the root font size: 3em of 5mm is 15mm, 75 px at 5 px a mm
        BufferedImage lines = thumbnail("<html style=\"font-size:5mm\"><p style=\"line-height:3em\">A</p>"
                + "<p style=\"line-height:3em\">A</p></html>", 80, 60, 400);
        int[] rows = inkRows(lines);
        // Each of the two lines is 75 px high, so the ink from the first A to the second must span
        // more than 80 and fewer than 110 rows.
        assertTrue(rows[0] + ".." + rows[1], rows[1] - rows[0] > 80 && rows[1] - rows[0] < 110);

        BufferedImage red = thumbnail("<html style=\"font-size:8mm\"><p style=\"color:#ff0000;text-align:right\">"
                + "<span style=\"font-weight:bold\">WWW</span></p></html>", 80, 20, 400);
        boolean redRight = false;
        boolean anyLeft = false;
        for (int y = 0; y < red.getHeight(); y++) {
            for (int x = 0; x < red.getWidth(); x++) {
                int rgb = red.getRGB(x, y);
                if ((rgb >>> 24) > 0x80 && (rgb & 0xffffff) != 0xffffff) {
                    // Right-aligned bold red WWW on 80 mm at 400 px: some strong red pixel (red
                    // above 0xc0, green below 0x40) must lie past x 300, and no drawn pixel may
                    // lie in the first 100 px, the first 20 mm.
                    redRight |= x > 300 && ((rgb >> 16) & 0xff) > 0xc0 && ((rgb >> 8) & 0xff) < 0x40;
                    anyLeft |= x < 100;
                }
            }
        }
        assertTrue(redRight);
        assertFalse(anyLeft);

        BufferedImage plain = thumbnail("<html style=\"font-size:8mm\"><p>Wave</p></html>", 80, 20, 400);
        BufferedImage italic = thumbnail("<html style=\"font-size:8mm\"><p style=\"font-style:italic\">Wave</p></html>", 80, 20, 400);
        // Italic must change the drawing: the two images, redrawn as ARGB, must give different
        // hashes of their pixel arrays.
        assertNotEquals(java.util.Arrays.toString(((java.awt.image.DataBufferInt) toRgb(plain).getRaster().getDataBuffer()).getData()).hashCode(),
                java.util.Arrays.toString(((java.awt.image.DataBufferInt) toRgb(italic).getRaster().getDataBuffer()).getData()).hashCode());
    }

    private static BufferedImage toRgb(BufferedImage image) {
        // Drawing into TYPE_INT_ARGB makes the raster a DataBufferInt whatever type ImageIO
        // decoded.
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        rgb.getGraphics().drawImage(image, 0, 0, null);
        return rgb;
    }

    @Test
    public void malformedTextOrAZeroSizeAnswersAnErrorAndLaterRequestsStillAnswer() throws Exception {
        String broken = "<html><p>broken";
        // Unclosed markup and a zero width both answer not ok, and a valid call right after them
        // still gives a pgxtext URL.
        AppHost.Result error = mHost.call("Text", "renderThumbnailImage", "[" + quote(broken) + ", 80, 40, 400]");
        assertFalse(error.ok);
        assertFalse(mHost.call("Text", "renderThumbnailImage", "[" + quote(TEXT) + ", 0, 40, 400]").ok);
        assertTrue(thumbnailUrl(TEXT, 80, 40, 400).startsWith("pgxtext://"));

        // the web view asks for the broken text's image: its stored definition fails again, and the
        // request ends instead of waiting for ever
        float dpi = 400 / 80f / 0.03937008f;
        // The URL is built here as the MD5 hex of text@width x height@dpi-false, with dpi as 400
        // px over 80 mm, which is 5 px a mm, divided by 0.03937008 inches a mm, about 127, written
        // in Float's text form.
        String url = "pgxtext://" + EncryptionUtils.getMd5Hex(broken + "@80.0x40.0@" + dpi + "-false");
        ExecutorService webView = Executors.newSingleThreadExecutor();
        try {
            // The open runs on its own thread, and the test waits at most 20 seconds for a 404, so
            // a request that never ends fails on the timeout instead of blocking the test;
            // shutdownNow interrupts the thread either way.
            Future<AppHost.Page> page = webView.submit(() -> mHost.open(url));
            assertEquals(404, page.get(20, TimeUnit.SECONDS).status);
        } finally {
            webView.shutdownNow();
        }
    }
}
