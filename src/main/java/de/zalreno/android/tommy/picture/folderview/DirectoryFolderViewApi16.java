/*
 * Variant of the directory view for API level 16 and up, where MediaStore provides width and
 * height columns. It adds them to the projection and decodes the file only when the stored
 * dimensions are missing. Folder listing and selections are inherited unchanged.
 */
package de.zalreno.android.tommy.picture.folderview;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.picture.ExifHandler;
import de.zalreno.android.tommy.picture.FolderView;
import de.zalreno.android.tommy.picture.FolderViewType;
import de.zalreno.android.tommy.picture.PictureServiceApi1;
import de.zalreno.android.tommy.picture.output.PictureOutputBuilder;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Component(FolderView.class)
@ApiVersion(16)
@Named("DIRECTORY")
@Singleton
public class DirectoryFolderViewApi16 extends DirectoryFolderViewApi1
{
    /**
     * Column order: 7 width, 8 height, 9 file path; mime type at 1 and size at 2 keep the
     * getPicture checks valid.
     */
    private static final String[] PICTURE_FIELDS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.Media.DATA };

    @Inject
    DirectoryFolderViewApi16(Application app, PictureServiceApi1 service, @Named("DefaultAndroid") ExifHandler exifHandler)
    {
        super(app, service, exifHandler);
    }

    protected String[] getPictureSelectionFields()
    {
        return PICTURE_FIELDS;
    }

    protected void addPictureToOut(Cursor cursor, PictureOutputBuilder<?> out)
    {
        String data = cursor.getString(9);

        long id = cursor.getLong(0);
        String mimeType = cursor.getString(1);
        long size = cursor.getLong(2);
        String name = cursor.getString(3);
        long date = cursor.getLong(4);
        long dateTaken = cursor.getLong(5);
        int orientation = cursor.getInt(6);
        int width = cursor.getInt(7);
        int height = cursor.getInt(8);

        // A stored width or height below 1, such as 0, falls back to decoding the file bounds.
        if ((width < 1) || (height < 1)) {
            int[] dims = getPictureDimensions(data);
            width = dims[0];
            height = dims[1];
        }
        // -1 means the bounds could not be decoded. The row is skipped with a warning and nothing
        // is added to out, so getPicture then returns without setting the picture and without an
        // exception.
        if ((width == -1) || (height == -1)) {
            Log.w(TAG, "Unable to decode image: " + data);
            return;
        }
        // date taken (ms) matching the modification date (s) is likely not a real capture date, so prefer the EXIF date
        if (Math.round(dateTaken / 100000L) == Math.round(date / 100L)) {
            Long exifDate = getExifHandler().getExifDate(data);
            if (exifDate != null) {
                dateTaken = exifDate;
            }
        }
        String pictureId = PictureServiceApi1.createPictureId(FolderViewType.DIRECTORY, String.valueOf(id), mimeType, size);
        // The seconds-based modification date is converted to milliseconds for output.
        out.setPicture(pictureId, name, date * 1000L, size, mimeType, true, width, height, dateTaken, orientation);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Found picture (view: " + FolderViewType.DIRECTORY + "): id=" + id + "; name=" + name + "; mimeType=" + mimeType);
    }
}
