/*
 * Stand-in (stubs/, test scope): the device's media provider (MediaStore, authority "media") is
 * the host's and can't be had under Robolectric. This one keeps an SQLite table of the image files
 * under external storage, with the columns the app's folder views query, and brings it up to date
 * with the files before each query, as the device's media scanner would.
 */
package fr.tortevio.espacephoto.op27859021;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * Serves an in-memory SQLite table of the JPEG, PNG and GIF files under external storage,
 * rescanning the whole tree on each query so that rows for new, changed and removed files are
 * current; install registers it under the "media" authority and copies the given buckets into
 * Pictures/ first.
 */
public class MediaStoreHost extends ContentProvider {

    private static final String TABLE = "images";

    private SQLiteDatabase mDb;

    /**
     * Registers the provider and copies each sub-folder of the pictures folder (a bucket each)
     * into external storage under Pictures/.
     */
    public static void install(File pictures) throws IOException {
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        if (pictures == null) {
            return;
        }
        final File[] buckets = pictures.listFiles(File::isDirectory);
        if (buckets == null) {
            throw new IOException("No such folder: " + pictures);
        }
        for (File bucket : buckets) {
            final File target = new File(Environment.getExternalStorageDirectory(), "Pictures/" + bucket.getName());
            target.mkdirs();
            final File[] files = bucket.listFiles(File::isFile);
            for (File f : files == null ? new File[0] : files) {
                final File copy = new File(target, f.getName());
                Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _size INTEGER, mime_type TEXT, bucket_display_name TEXT, _display_name TEXT,"
                + " date_modified INTEGER, datetaken INTEGER, orientation INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        scan();
        // Every URI reads the one images table here, unlike the device's MediaStore, which routes
        // each URI to its own collection.
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Indexes new and changed image files, and drops the rows of files that are gone. */
    private void scan() {
        final Set<String> seen = new HashSet<>();
        scan(Environment.getExternalStorageDirectory(), seen);
        try (Cursor c = mDb.query(TABLE, new String[]{"_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!seen.contains(c.getString(0))) {
                    mDb.delete(TABLE, "_data = ?", new String[]{c.getString(0)});
                }
            }
        }
    }

    private void scan(File dir, Set<String> seen) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, seen);
                continue;
            }
            final String mimeType = mimeType(f.getName());
            if (mimeType == null) {
                continue;
            }
            final String path = f.getAbsolutePath();
            seen.add(path);
            try (Cursor c = mDb.query(TABLE, new String[]{"_size", "date_modified"}, "_data = ?",
                    new String[]{path}, null, null, null)) {
                if (c.moveToNext() && c.getLong(0) == f.length() && c.getLong(1) == f.lastModified() / 1000) {
                    continue;
                }
            }
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            final ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("_size", f.length());
            values.put("mime_type", mimeType);
            values.put("bucket_display_name", dir.getName());
            values.put("_display_name", f.getName());
            values.put("date_modified", f.lastModified() / 1000);
            values.put("datetaken", f.lastModified());
            values.put("orientation", orientation(path, mimeType));
            values.put("width", Math.max(bounds.outWidth, 0));
            values.put("height", Math.max(bounds.outHeight, 0));
            if (mDb.update(TABLE, values, "_data = ?", new String[]{path}) == 0) {
                mDb.insert(TABLE, null, values);
            }
        }
    }

    private static String mimeType(String name) {
        final String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return null;
    }

    /** The rotation in degrees that the EXIF orientation of a JPEG asks for. */
    private static int orientation(String path, String mimeType) {
        if (!"image/jpeg".equals(mimeType)) {
            return 0;
        }
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for any URI, unlike the device's MediaStore, which returns a MIME type for
        // its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts throw here, as do deletes and updates below, while the device's MediaStore
        // accepts such writes.
        throw new UnsupportedOperationException("The media stand-in indexes the files itself.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in indexes the files itself.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in indexes the files itself.");
    }
}
