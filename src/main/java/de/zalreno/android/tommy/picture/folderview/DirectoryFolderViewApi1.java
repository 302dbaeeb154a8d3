/*
 * Groups images into folders by their MediaStore bucket display name, for the oldest supported API
 * level. getFolders counts the matching images per bucket and emits the folders sorted by name.
 * Listing a folder filters on bucket name equal to the given folder id. The projection has no
 * width or height, so each picture's bounds are decoded from its file and its capture date may be
 * replaced by an EXIF date.
 */
package de.zalreno.android.tommy.picture.folderview;

import android.app.Application;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.ExifHandler;
import de.zalreno.android.tommy.picture.FolderView;
import de.zalreno.android.tommy.picture.FolderViewType;
import de.zalreno.android.tommy.picture.PictureServiceApi1;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureOutputBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Component(FolderView.class)
@ApiVersion(1)
@Named("DIRECTORY")
@Singleton
public class DirectoryFolderViewApi1 extends DefaultFolderView<PictureServiceApi1> implements FolderView
{
    protected static final String TAG = "DirectoryFolderView";

    /**
     * Single column, so getString(0) in getFolders is the bucket name.
     */
    private static final String[] FOLDER_FIELDS = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

    /**
     * Column order matters: 0 id, 1 mime type and 2 size (also read by getPicture), 7 the file
     * path used for decoding and EXIF.
     */
    private static final String[] PICTURE_FIELDS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.Media.DATA };

    private final String mFolderSelection;

    private final String mPicturesSelection;

    @Inject
    DirectoryFolderViewApi1(Application app, PictureServiceApi1 service, @Named("DefaultAndroid") ExifHandler exifHandler)
    {
        super(app, service, exifHandler);
        // Both selections share the mime type placeholders; the pictures selection adds one more
        // for the bucket name.
        String filterPlaceholders = StringUtils.createPlaceHolderString(service.getPictureMimeTypes().size());
        mFolderSelection = MediaStore.Images.Media.MIME_TYPE + " IN (" + filterPlaceholders + ")";
        mPicturesSelection = MediaStore.Images.Media.MIME_TYPE + " IN (" + filterPlaceholders + ") AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
    }

    public void getFolders(FolderListOutputBuilder<?> out) throws TommyException
    {
        // TreeMap keeps the folders sorted by name. Each value counts the images seen for that
        // bucket.
        Map<String, AtomicInteger> folders = new TreeMap<>();

        try {
            List<String> mimeTypes = getPictureService().getPictureMimeTypes();
            try (Cursor cursor = getCheckedApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FOLDER_FIELDS, mFolderSelection, mimeTypes.toArray(new String[0]), null)) {
                while ((cursor != null) && (cursor.moveToNext())) {
                    String folder = cursor.getString(0);

                    // Rows with buckets A, B, A give A=2 and B=1.
                    if (folders.containsKey(folder))
                        (folders.get(folder)).incrementAndGet();
                    else {
                        folders.put(folder, new AtomicInteger(1));
                    }
                }
            }
            // Entries come out in ascending name order, so the folders are added in that order.
            for (Map.Entry<String, AtomicInteger> rec : folders.entrySet()) {
                String name = rec.getKey();
                int count = rec.getValue().get();
                String id = PictureServiceApi1.createFolderId(FolderViewType.DIRECTORY, name);
                out.addFolder(id, name, count);
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Found folder (view: " + FolderViewType.DIRECTORY + "): name=" + name + "; pictures=" + count);
            }
        }
        catch (Exception e) {
            throw new TommyException("Error while loading folders.", e);
        }
    }

    protected String getPicturesSelectionQuery(String folderId)
    {
        return mPicturesSelection;
    }

    /**
     * Builds the mime types followed by folderId, which is compared directly with the bucket
     * display name.
     */
    protected String[] getPicturesSelectionArgs(String folderId)
    {
        List<String> args = new ArrayList<>(getPictureService().getPictureMimeTypes());
        args.add(folderId);
        return args.toArray(new String[0]);
    }

    protected String[] getPictureSelectionFields()
    {
        return PICTURE_FIELDS;
    }

    /**
     * Decodes the file bounds for every row, which opens each image file; the remaining values are
     * read from the cursor.
     */
    protected void addPictureToOut(Cursor cursor, PictureOutputBuilder<?> out)
    {
        String data = cursor.getString(7);
        int[] dims = getPictureDimensions(data);

        long id = cursor.getLong(0);
        String mimeType = cursor.getString(1);
        long size = cursor.getLong(2);
        String name = cursor.getString(3);
        long date = cursor.getLong(4);
        long dateTaken = cursor.getLong(5);
        int orientation = cursor.getInt(6);

        // date taken (ms) matching the modification date (s) is likely not a real capture date, so prefer the EXIF date
        if (Math.round(dateTaken / 100000L) == Math.round(date / 100L)) {
            // Example: a DATE_MODIFIED of 1,500,000,123 s and a DATE_TAKEN of 1,500,000,150,000 ms
            // both reduce to 15,000,001, so the EXIF date is tried. A null EXIF result keeps the
            // stored value.
            Long exifDate = getExifHandler().getExifDate(data);
            if (exifDate != null) {
                dateTaken = exifDate;
            }
        }
        String pictureId = PictureServiceApi1.createPictureId(FolderViewType.DIRECTORY, String.valueOf(id), mimeType, size);
        // The modification date is in seconds and is multiplied by 1000 to match the millisecond
        // capture date.
        out.setPicture(pictureId, name, date * 1000L, size, mimeType, true, dims[0], dims[1], dateTaken, orientation);

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Found picture (view: " + FolderViewType.DIRECTORY + "): id=" + id + "; name=" + name + "; mimeType=" + mimeType);
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the image header without allocating pixels.
     * If the file cannot be decoded, outWidth and outHeight are left at -1.
     */
    protected int[] getPictureDimensions(String imageFile)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, options);
        return new int[] { options.outWidth, options.outHeight };
    }
}
