/*
 * Checks what the Picture plugin reports for the sample pictures, using the folder list and
 * per-name picture map that mPictures holds. It covers folder names and counts in name order, each
 * picture's MIME type, size, dimensions, dates and EXIF orientation, and the error for an unknown
 * folder id.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing the device's picture folders through the Picture plugin. */
@RunWith(RobolectricTestRunner.class)
public class PictureBrowseTest extends PictureTest {

    @Test
    public void foldersAreListedByNameWithTheirPictureCount() throws Exception {
        assertEquals(2, mPictures.folders.length());
        // Folders come sorted by name, so Holidays, which holds beach and tower, comes first.
        JSONObject holidays = mPictures.folders.getJSONObject(0);
        assertEquals("Holidays", holidays.getString("name"));
        assertEquals(2, holidays.getInt("picCount"));
        assertEquals("Screens", mPictures.folders.getJSONObject(1).getString("name"));
        assertEquals(1, mPictures.folders.getJSONObject(1).getInt("picCount"));
    }

    @Test
    public void picturesCarryTheirDataAndTheExifDate() throws Exception {
        JSONObject beach = mPictures.pictures.get("beach.jpg");
        assertEquals("image/jpeg", beach.getString("mimeType"));
        assertEquals(1200, beach.getInt("width"));
        assertEquals(800, beach.getInt("height"));
        assertEquals(PictureHost.file("Holidays", "beach.jpg").length(), beach.getLong("size"));
        // lastModified is expected in whole seconds: the file time is cut down to seconds, so
        // 12345 ms gives 12000.
        assertEquals(PictureHost.file("Holidays", "beach.jpg").lastModified() / 1000 * 1000, beach.getLong("lastModified"));
        // the media date equals the file date, so the EXIF date counts: 2019:07:14 10:30:00
        java.util.Calendar taken = java.util.Calendar.getInstance(TimeZone.getDefault());
        // clear() zeroes the milliseconds that getInstance took from the current time. Month 6 is
        // the seventh month, since Calendar counts months from 0, and the time is taken in the
        // default zone.
        taken.clear();
        taken.set(2019, 6, 14, 10, 30, 0);
        assertEquals(taken.getTimeInMillis(), beach.getLong("exifDate"));
        assertEquals(0, beach.getInt("exifOrientation"));

        assertEquals(90, mPictures.pictures.get("tower.jpg").getInt("exifOrientation"));
        JSONObject shot = mPictures.pictures.get("shot.png");
        assertEquals("image/png", shot.getString("mimeType"));
        assertEquals(640, shot.getInt("width"));
    }

    @Test
    public void anUnknownFolderIdAnswersAnError() throws Exception {
        AppHost.Result result = mPictures.host.call("Picture", "pictures", "[\"not-a-folder\"]");
        assertFalse(result.ok);
        // An unknown id fails with error code 11 rather than returning an empty list.
        assertEquals(11, new JSONObject(result.message).getInt("errorCode"));
    }
}
