/*
 * Tests the thumbnails and upload copies made by the Picture plugin. A prepare call returns a
 * pgxpicture URL, the host opens it as the web view would, and ImageIO decodes the JPEG body so
 * dimensions and pixels can be checked. Robolectric's native graphics mode gives real bitmaps, so
 * scaling and colours can be measured. Other tests check the cache file count and clearing it, the
 * keepPng shortcut, the upload copy under upl-pictures, and the errors for a changed or deleted
 * picture.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.file.FileService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Thumbnails through the Picture plugin's scaler cascade and its URL scheme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureScalingTest extends PictureTest {

    /**
     * Sends the picture id, the requested dimension and the keepPng flag as the JSON argument
     * list.
     */
    private AppHost.Result prepare(String name, int dim, boolean keepPng) throws Exception {
        return mPictures.host.call("Picture", "preparePicture",
                "[\"" + mPictures.id(name) + "\", " + dim + ", " + keepPng + "]");
    }

    /** The thumbnail the web view gets for the prepared URL. */
    private BufferedImage thumbnail(String name, int dim) throws Exception {
        String url = new JSONObject(prepare(name, dim, false).message).getString("url");
        assertTrue(url, url.startsWith("pgxpicture://"));
        AppHost.Page page = mPictures.host.open(url);
        assertEquals("image/jpeg", page.mimeType);
        return ImageIO.read(new ByteArrayInputStream(page.body));
    }

    private static int cached(PictureHost pictures) throws Exception {
        return new JSONObject(pictures.host.call("Picture", "cachedFiles", "[]").message).getInt("count");
    }

    @Test
    public void preparedUrlGivesAThumbnailWithinTheDimensionLevelAndASecondRequestComesFromTheCache() throws Exception {
        BufferedImage shot = thumbnail("shot.png", 300);
        // 300 goes up to the level 512
        assertEquals(512, shot.getWidth());
        // 640 x 400 scaled by 512 / 640 = 0.8 gives a height of 400 × 0.8 = 320.
        assertEquals(320, shot.getHeight());
        int files = cached(mPictures);
        String first = prepare("shot.png", 300, false).message;
        // 400 falls in the same level as 300, so the answer is identical and no new cache file is
        // written.
        assertEquals(first, prepare("shot.png", 400, false).message);
        assertEquals(files, cached(mPictures));
    }

    @Test
    public void eachScalerDoesItsPart() throws Exception {
        // EXIF thumbnail: its darker colour, scaled to the level 128
        BufferedImage exif = thumbnail("beach.jpg", 100);
        assertEquals(128, exif.getWidth());
        // 1200 x 800 scaled to a width of 128 gives 800 × 128 / 1200 = 85.3, kept as 85.
        assertEquals(85, exif.getHeight());
        assertTrue(Integer.toHexString(exif.getRGB(10, 60)), (exif.getRGB(10, 60) & 0xff) < 0xa0);
        // a turned EXIF thumbnail stays on the canvas: not black
        BufferedImage turned = thumbnail("tower.jpg", 100);
        // Orientation 90 swaps the sides, giving 85 x 128.
        assertEquals(85, turned.getWidth());
        assertEquals(128, turned.getHeight());
        assertTrue(Integer.toHexString(turned.getRGB(40, 100)), (turned.getRGB(40, 100) & 0xffffff) > 0x202020);
        // sub-sampling: 1200 x 800 read at half its size for the level 512
        BufferedImage subsampled = thumbnail("beach.jpg", 400);
        // The result stays at 600 rather than 512, so this path returns the sub-sampled size as it
        // is.
        assertEquals(600, subsampled.getWidth());
        // Android's scaler: 640 x 400 to the level 512 exactly
        BufferedImage android = thumbnail("shot.png", 400);
        assertEquals(512, android.getWidth());
        // Resample, the high quality scaler, writes the upload copy
        assertTrue(mPictures.host.call("Picture", "prepareForUpload", "[\"" + mPictures.id("beach.jpg") + "\", 500, false]").ok);
        File copy = new File(Components.getComponents().getInstance(FileService.class)
                .getAbsolutePath("upl-pictures/" + mPictures.id("beach.jpg")));
        BufferedImage resampled = ImageIO.read(copy);
        assertEquals(500, resampled.getWidth());
        // 800 × 500 / 1200 = 333.3, kept as 333.
        assertEquals(333, resampled.getHeight());
    }

    @Test
    public void anUploadCopyAskedWhileAThumbnailOfItsSizeIsMadeIsMadeToo() throws Exception {
        String beach = mPictures.id("beach.jpg");
        AppHost.Call thumbnail = mPictures.host.start("Picture", "preparePicture", "[\"" + beach + "\", 300, false]", null);
        // the thumbnail is made; its result waits for the main thread
        Thread.sleep(2000);
        AppHost.Call upload = mPictures.host.start("Picture", "prepareForUpload", "[\"" + beach + "\", 512, false]", null);
        assertTrue(mPictures.host.await(upload, 20000));
        assertTrue(mPictures.host.await(thumbnail, 20000));
        assertTrue(new JSONObject(thumbnail.results.get(0).message).has("url"));
        // The upload answers the JSON string "OK". The copy it wrote is 512 wide, the level the
        // thumbnail of 300 was made at.
        assertEquals("\"OK\"", upload.results.get(0).message);
        File copy = new File(Components.getComponents().getInstance(FileService.class)
                .getAbsolutePath("upl-pictures/" + beach));
        assertEquals(512, ImageIO.read(copy).getWidth());
    }

    @Test
    public void keepPngAnswersThePngItself() throws Exception {
        String url = new JSONObject(prepare("shot.png", 100, true).message).getString("url");
        // With keepPng set, the URL is the PNG file's own absolute path rather than a pgxpicture
        // URL.
        assertEquals(PictureHost.file("Screens", "shot.png").getAbsolutePath(), url);
    }

    @Test
    public void cachedFilesCountsTheThumbnailsAndClearCacheEmptiesIt() throws Exception {
        thumbnail("beach.jpg", 100);
        thumbnail("shot.png", 400);
        // At least two files, one for each thumbnail made above.
        assertTrue(cached(mPictures) >= 2);
        assertTrue(mPictures.host.call("Picture", "clearCache", "[]").ok);
        assertEquals(0, cached(mPictures));
        // and the memory cache is gone too: the same request scales again
        thumbnail("shot.png", 400);
        assertTrue(cached(mPictures) >= 1);
    }

    @Test
    public void aChangedPictureAnswers210AndAMissingOne200() throws Exception {
        String url = new JSONObject(prepare("tower.jpg", 100, false).message).getString("url");
        File tower = PictureHost.file("Holidays", "tower.jpg");
        // Appending three bytes changes the file's length after its URL was handed out.
        try (FileOutputStream out = new FileOutputStream(tower, true)) {
            out.write(new byte[]{1, 2, 3});
        }
        // a thumbnail URL given before the change is made again
        assertEquals(200, mPictures.host.open(url).status);
        AppHost.Result changed = prepare("tower.jpg", 100, false);
        assertFalse(changed.ok);
        // A new prepare for the changed file fails with error code 210.
        assertEquals(210, new JSONObject(changed.message).getInt("errorCode"));
        Files.delete(PictureHost.file("Holidays", "beach.jpg").toPath());
        AppHost.Result missing = prepare("beach.jpg", 100, false);
        // Here 200 is the failed result's error code for a missing file, not an HTTP status.
        assertEquals(200, new JSONObject(missing.message).getInt("errorCode"));
    }
}
