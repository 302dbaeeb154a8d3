/*
 * Reads Android's MediaStore image table to list the pictures of one folder or to load a single
 * picture by id. Subclasses choose the folder selection, its arguments, the projection and how a
 * row becomes output. getPictures runs the subclass selection and hands each row to
 * addPictureToOut. getPicture reuses the same projection with a fixed filter on the allowed mime
 * types and the id, and checks the expected size and mime type before mapping the row. The
 * application is held weakly, so each query first resolves it through getCheckedApplication.
 */
package de.zalreno.android.tommy.picture.folderview;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.ExifHandler;
import de.zalreno.android.tommy.picture.FolderView;
import de.zalreno.android.tommy.picture.PictureService;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureOutputBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class DefaultFolderView<T extends PictureService> implements FolderView
{
    private static final String TAG = "FolderView";

    /**
     * Weak reference; once the application is collected, getCheckedApplication throws and every
     * query here fails.
     */
    private final WeakReference<Application> mApp;

    private final T mService;

    private final ExifHandler mExifHandler;

    /**
     * Filters on the allowed mime types plus one `_id` placeholder; getPicture must supply its
     * arguments in that order.
     */
    private final String mPictureSelection;

    protected DefaultFolderView(Application app, T service, ExifHandler exifHandler)
    {
        mApp = new WeakReference<>(app);
        mService = service;
        mExifHandler = exifHandler;

        // The placeholder count is fixed here from the mime type list size, while getPicture reads
        // the list again on every call, so the list length must not change afterwards or the
        // argument count stops matching.
        String filterPlaceholders = StringUtils.createPlaceHolderString(service.getPictureMimeTypes().size());
        mPictureSelection = "mime_type IN (" + filterPlaceholders + ") AND _id = ?";
    }

    /**
     * The IllegalStateException is caught by the query methods below and rethrown as
     * TommyException.
     */
    protected final Application getCheckedApplication() throws IllegalStateException
    {
        Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return app;
    }

    protected T getPictureService()
    {
        return mService;
    }

    protected ExifHandler getExifHandler()
    {
        return mExifHandler;
    }

    /**
     * A failing row is logged and skipped, so one unreadable picture does not abort the folder. A
     * failed query or a missing application becomes a TommyException. A null cursor simply yields
     * no pictures.
     */
    public void getPictures(String folderId, PictureListOutputBuilder<?> out) throws TommyException
    {
        try (Cursor cursor = getCheckedApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getPictureSelectionFields(), getPicturesSelectionQuery(folderId), getPicturesSelectionArgs(folderId), null)) {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    addPictureToOut(cursor, out);
                }
                catch (Exception e) {
                    Log.e(TAG, "Error while loading picture data for folder (name: " + folderId + ").", e);
                }
            }
        }
        catch (Exception e) {
            throw new TommyException("Error while loading picture data for folder (name: " + folderId + ").", e);
        }
    }

    /**
     * Must pair with getPicturesSelectionArgs: one argument per `?` in the returned selection, in
     * the same order.
     */
    protected abstract String getPicturesSelectionQuery(String folderId);

    protected abstract String[] getPicturesSelectionArgs(String folderId);

    /**
     * The projection must put the mime type at index 1 and the size at index 2, because getPicture
     * reads those positions directly.
     */
    protected abstract String[] getPictureSelectionFields();

    /**
     * Called with the cursor already on a row whose columns follow getPictureSelectionFields.
     */
    protected abstract void addPictureToOut(Cursor cursor, PictureOutputBuilder<?> out);


    /**
     * The mimeType and size arguments are the values the caller expects; a mismatch with the
     * stored row is reported as a changed picture.
     */
    public void getPicture(long pictureId, String mimeType, long size, PictureOutputBuilder<?> out) throws TommyException
    {
        try {
            // Mime types first, then the id, matching the placeholder order of mPictureSelection.
            List<String> args = new ArrayList<>(mService.getPictureMimeTypes());
            args.add(String.valueOf(pictureId));

            try (Cursor cursor = getCheckedApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getPictureSelectionFields(), mPictureSelection, args.toArray(new String[0]), null)) {
                // Only the first row is used; an id match yields at most one image.
                if ((cursor != null) && (cursor.moveToNext())) {
                    // Index 2 is the size column and index 1 the mime type column under the
                    // projection rule above.
                    if (size != cursor.getLong(2)) {
                        throw new TommyException(PictureService.EC_INVALID_PICTURE, "Picture has changed (file size has changed).");
                    }

                    if (!mimeType.equals(cursor.getString(1))) {
                        throw new TommyException(PictureService.EC_INVALID_PICTURE, "Picture has changed (mime type has changed).");
                    }
                    addPictureToOut(cursor, out);
                }
                else {
                    throw new TommyException(PictureService.EC_PICTURE_NOT_FOUND, "Picture not found.");
                }
            }
        }
        catch (Exception e) {
            throw new TommyException("Error while loading picture data (id: " + pictureId + ").", e);
        }
    }
}
