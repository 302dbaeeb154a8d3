/*
 * Serves read-only file lookups from an SQLite database whose tbl_file rows hold each file's path,
 * parent folder, a compressed flag, its raw size and its bytes, and whose tbl_dir rows hold folder
 * paths with their parents. Reads go through one lazily opened production database guarded by the
 * static SYNC_MUTEX. Changes are made through ResourceFileStorageEditor, which writes into a
 * separate update database and file map inside one transaction. Its commit rebuilds the folder
 * rows from the file rows, ends the transaction and then calls updateDatabase, which moves the
 * update files over the production ones.
 */
package de.zalreno.android.tommy.file;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import de.zalreno.android.commons.database.ClassPathSqlScriptProvider;
import de.zalreno.android.commons.database.DataRuntimeException;
import de.zalreno.android.commons.database.DatabaseOpenHelper;
import de.zalreno.android.commons.database.RowMapper;
import de.zalreno.android.commons.database.SqlHelper;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class ResourceFileStorage implements FileStorage {

	/**
	 * Log tag; debug lines are written only when Log.isLoggable allows DEBUG for this tag.
	 */
	private static final String TAG = "ResourceFileStorage";
	
	/**
	 * Name and schema version handed to DatabaseOpenHelper together with the class-path SQL script
	 * provider; the file path is passed separately.
	 */
	private static final String DB_NAME = "resource";
	private static final int DB_VERSION = 2;
	/**
	 * Static lock, so every instance and its editors share it, covering the production handle and
	 * the copying of database files.
	 */
	final static Object SYNC_MUTEX = new Object();
	/**
	 * Reads column 0 as a long; it also serves the "SELECT 1" existence checks, where any non-null
	 * result means the row exists.
	 */
	final static RowMapper<Long> SIZE_ROW_MAPPER = new RowMapper<Long>() {

		@Override
		public Long mapRow(Cursor row) throws DataRuntimeException {
			return row.getLong(0);
		}
	};
	final static RowMapper<String> PATH_ROW_MAPPER = new RowMapper<String>() {

		@Override
		public String mapRow(Cursor row) throws DataRuntimeException {
			return row.getString(0);
		}
	};
	/**
	 * Turns a size, compressed and data row into the file's raw bytes, inflating when the flag is
	 * 1.
	 */
	private final static RowMapper<byte[]> FILE_DATA_ROW_MAPPER = new RowMapper<byte[]>() {

		@Override
		public byte[] mapRow(Cursor row) throws DataRuntimeException {
			try {
				// Column 0 holds the raw, uncompressed length, which sizes the inflate target.
				int size = row.getInt(0);
				boolean compressed = (row.getShort(1) == 1);
				byte[] data = row.getBlob(2);
				if (!compressed) {
					return data;
				}
				// A fresh Inflater for each row, ended in the finally block so its native memory
				// is released even when inflating fails.
				Inflater inflater = new Inflater();
				try {
					byte[] decompressed = new byte[size];
					inflater.setInput(data);
					// Output must fill exactly size bytes. AssertionError is an Error, not an
					// Exception, so the catch below does not wrap it and it leaves mapRow
					// unchanged.
					if (inflater.inflate(decompressed) != size) {
						throw new AssertionError();
					}
					data = decompressed;
				} finally {
					inflater.end();
				}
				return data;
			} catch (Exception e) {
				throw new DataRuntimeException(e.getMessage(), e);
			}
		}
	};
	/**
	 * Held weakly; getCheckedApplication throws IllegalStateException once the application has
	 * been collected.
	 */
	private final WeakReference<Application> mApp;
	final FileMapIO mFileMapIO;
	/**
	 * Opened on first use by getProductionDatabase and set back to null by updateDatabase, so the
	 * next read reopens the swapped file.
	 */
	private SQLiteDatabase mProductionDb;
	private DatabaseOpenHelper mDbOpenHelper;

	ResourceFileStorage(Application context, FileMapIO fileMapIO) {
		mApp = new WeakReference<>(context);
		mFileMapIO = fileMapIO;
	}

	private Application getCheckedApplication() throws IllegalStateException {
		Application app = this.mApp.get();
		if (app == null) {
			throw new IllegalStateException("The application is not avaialble.");
		}
		return app;
	}

	@Override
	public FileStorageType getType() {
		return FileStorageType.RESOURCES;
	}

	@Override
	public InputStream read(String name) throws IOException {
		// Reads share SYNC_MUTEX with updateDatabase, so a read never sees a handle that is being
		// closed.
		synchronized (SYNC_MUTEX) {
			SQLiteDatabase db = getProductionDatabase();
			try {
				byte[] data = SqlHelper.queryForObject(db, "SELECT size, compressed, data FROM tbl_file WHERE path = ?", FILE_DATA_ROW_MAPPER, name);
				// Returns null for an unknown path instead of throwing; database errors become
				// IOException.
				if(data == null) return null;
				return new ByteArrayInputStream(data);
			} catch(Exception e) {
				throw new IOException(e);
			}
		}
	}
	
	@Override
	public OutputStream write(String name) throws IOException {
		throw new UnsupportedOperationException("Writing files to production resource storage is not supported.");
	}
	@Override
	public void delete(String name) throws IOException {
		throw new UnsupportedOperationException("Deleting files from production resource storage is not supported.");
	}

	@Override
	public Collection<String> listFiles(String folder, Pattern pattern) {
		// The same query works for both listings; only the table differs.
		return listEntries(folder, pattern, "SELECT path FROM tbl_file WHERE parent_dir = ?");
	}

	@Override
	public Collection<String> listDirectories(String folder, Pattern pattern) {
		return listEntries(folder, pattern, "SELECT path FROM tbl_dir WHERE parent_dir = ?");
	}

	/**
	 * Returns bare names, not full paths, filtered by pattern against the whole name. For example
	 * "maps/a/x.json" yields "x.json" when pattern matches it. Errors are logged and give an empty
	 * set.
	 */
	private Collection<String> listEntries(String folder, Pattern pattern, String stmt) {
		synchronized(SYNC_MUTEX) {
			SQLiteDatabase db = getProductionDatabase();
			try {
				List<String> paths = SqlHelper.queryForList(db, stmt, PATH_ROW_MAPPER, folder);
				if(paths.isEmpty()) return Collections.emptySet();
				List<String> result = new LinkedList<String>();
				for (String path : paths) {
					// lastIndexOf returns -1 when there is no slash, so the whole path is kept.
					String name = path.substring(path.lastIndexOf("/") + 1);
					if (pattern.matcher(name).matches()) {
						result.add(name);
					}
				}
				return result;
			} catch(Exception e) {
				Log.e(TAG, "Error while listing resource entries: " + folder, e);
				return Collections.emptySet();
			}
		}
	}
	
	@Override
	public boolean isFile(String name) {
		synchronized(SYNC_MUTEX) {
			SQLiteDatabase db = getProductionDatabase();
			try {
				return SqlHelper.queryForObject(db, "SELECT 1 FROM tbl_file WHERE path = ?", SIZE_ROW_MAPPER, name) != null;
			} catch(Exception e) {
				Log.e(TAG, "Error while resolving resource file: " + name, e);
				return false;
			}
		}
	}

	@Override
	public long getFilesize(String name) {
		synchronized(SYNC_MUTEX) {
			SQLiteDatabase db = getProductionDatabase();
			try {
				Long size = SqlHelper.queryForObject(db, "SELECT size FROM tbl_file WHERE path = ?",SIZE_ROW_MAPPER, name);
				return size == null ? -1 : size;
			} catch(Exception e) {
				Log.e(TAG, "Error while resolving resource file: " + name, e);
				return -1;
			}
		}
	}

	@Override
	public boolean isDirectory(String name) {
		synchronized(SYNC_MUTEX) {
			SQLiteDatabase db = getProductionDatabase();
			try {
				return SqlHelper.queryForObject(db, "SELECT 1 FROM tbl_dir WHERE path = ?", SIZE_ROW_MAPPER, name) != null;
			} catch(Exception e) {
				Log.e(TAG, "Error while resolving resource directory: " + name, e);
				return false;
			}
		}
	}
	
	@Override
	public String getAbsolutePath(String name) {
		throw new UnsupportedOperationException(
				"Absolute paths for DB location is not supported.");
	}

	/**
	 * Each call returns a new editor with its own buffers, statements and transaction.
	 */
	ResourceStorageEditor createEditor() {
		return new ResourceFileStorageEditor();
	}

	/**
	 * Decides whether writeFileEntry deflates a file; only names ending in ".json" qualify.
	 */
	boolean isCompressibleData(String name) {
		return name.endsWith(".json") && !name.endsWith(".txt");
	}

	@Override
	public boolean isWritable() {
		return false;
	}

	/**
	 * Opens read-only on first use. Both the helper and the handle are kept so updateDatabase can
	 * close them.
	 */
	private SQLiteDatabase getProductionDatabase() {
		synchronized (SYNC_MUTEX) {
			if (mProductionDb == null) {
				mDbOpenHelper = getDatabase(getDatabaseFile(true, false).getAbsolutePath());
				mProductionDb = mDbOpenHelper.getReadableDatabase();
			}
			return mProductionDb;
		}
	}

	/**
	 * Closes the production handle and releases SQLite memory, deletes the production database,
	 * then moves the update database into its place. The file map is swapped the same way. When no
	 * update file exists, production is left deleted, and the next read opens the path through the
	 * helper again.
	 */
	void updateDatabase() throws IOException {
		synchronized (SYNC_MUTEX) {
			if (mProductionDb != null) {
				mProductionDb.close();
				mDbOpenHelper.close();
				mProductionDb = null;
				mDbOpenHelper = null;
				SQLiteDatabase.releaseMemory();
			}
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Replace production database");
			}
			File dbFile = getDatabaseFile(true, false);
			File updateFile = getDatabaseFile(false, false);
			FileUtils.delete(dbFile);
			if (updateFile.isFile()) {
				dbFile.getParentFile().mkdirs();
				FileUtils.move(updateFile, dbFile);
			}
			File fileMapFile = getFileMapFile(true);
			File updateFileMapFile = getFileMapFile(false);
			FileUtils.delete(fileMapFile);
			if (updateFileMapFile.isFile()) {
				fileMapFile.getParentFile().mkdirs();
				FileUtils.move(updateFileMapFile, fileMapFile);
			}
		}
	}

	/**
	 * Obtains the helper from DatabaseOpenHelper.getInstance for an explicit file path. The editor
	 * uses this for the update file and reads use it for the production file.
	 */
	DatabaseOpenHelper getDatabase(String path) {
		synchronized (SYNC_MUTEX) {
			return DatabaseOpenHelper.getInstance(getCheckedApplication(), DB_NAME, DB_VERSION, ClassPathSqlScriptProvider.getDefaultClassPathSqlScriptProvider(),
					path);
		}
	}

	/**
	 * On API 21 both files live under the app's database path. Otherwise production is
	 * "db/resource-production" in external files storage and the update file is
	 * "db/resource-update" in the external cache. With copyProductionDb set, a missing update file
	 * is first seeded from production so edits start from the current data.
	 */
	File getDatabaseFile(boolean production, boolean copyProductionDb) {
		File dbFile;
		if(production) {
			if(Build.VERSION.SDK_INT == 21) {
				return getCheckedApplication().getDatabasePath("resource-production");
			} else {
				return new File(getCheckedApplication().getExternalFilesDir("db"), "resource-production");
			}
		} else {
			if(Build.VERSION.SDK_INT == 21) {
				dbFile = getCheckedApplication().getDatabasePath("resource-update");
			} else {
				dbFile = new File(getCheckedApplication().getExternalCacheDir(), "db/resource-update");
			}
			synchronized (SYNC_MUTEX) {
				// The existence check and the copy run under SYNC_MUTEX so two callers cannot both
				// start copying; a copy failure is rethrown as SQLiteException.
				if(!dbFile.isFile() && copyProductionDb) {
					File prodFile = getDatabaseFile(true, false);
					if(prodFile.isFile()) {
						try {
							dbFile.getParentFile().mkdirs();
							FileUtils.copy(prodFile, dbFile);
						} catch (IOException e) {
							throw new SQLiteException("Error while creating update database from production database", e);
						}
					}
				}
			}
		}
		return dbFile;
	}

	/**
	 * Each file map sits next to its database: "res.filemap" beside production and
	 * "update.filemap" beside the update file.
	 */
	File getFileMapFile(boolean production) {
		if(production) {
			File dbFile = getDatabaseFile(true, false);
			return new File(dbFile.getParentFile(), "res.filemap");
		} else {
			File dbFile = getDatabaseFile(false, false);
			return new File(dbFile.getParentFile(), "update.filemap");
		}
	}

	/**
	 * This class is NOT thread safe. You should only use one instance in one thread at the same time.
	 */
	public class ResourceFileStorageEditor implements ResourceStorageEditor {

		/**
		 * Opened lazily on the seeded update file. A transaction is begun once and stays open
		 * until releaseDb ends it.
		 */
		private SQLiteDatabase mUpdateDb;
		private DatabaseOpenHelper mUpdateDbOpenHelper;
		/**
		 * Compiled once per open database and closed in releaseDb; bindings are cleared after each
		 * use so the next call starts clean.
		 */
		private SQLiteStatement mInsertDirStmt;
		private SQLiteStatement mCheckFileStmt;
		private SQLiteStatement mInsertFileStmt;
		private SQLiteStatement mUpdateFileStmt;
		/**
		 * Reused across files and reset before each one; ended in close.
		 */
		private Deflater mDeflater;
		/**
		 * 8192-byte chunk that receives deflate output before it is appended to the shared data
		 * buffer.
		 */
		private byte[] mDeflateBuffer;
		private byte[] mDataBuffer;

		ResourceFileStorageEditor() {
		}

		private synchronized SQLiteDatabase getDatabase() {
			if (mUpdateDb == null) {
				mUpdateDbOpenHelper = ResourceFileStorage.this.getDatabase(getDatabaseFile(false, true).getAbsolutePath());
				mUpdateDb = mUpdateDbOpenHelper.getWritableDatabase();
				// Every write, update and delete of this editor runs inside this single
				// transaction; nothing reaches disk unless commit marks it successful.
				mUpdateDb.beginTransaction();
			}
			return mUpdateDb;
		}

		private synchronized SQLiteStatement getInsertDirStatement() {
			if (mInsertDirStmt == null) {
				mInsertDirStmt = getDatabase().compileStatement("INSERT INTO tbl_dir VALUES (?, ?)");
			}
			return mInsertDirStmt;
		}

		private synchronized SQLiteStatement getCheckFileStatement() {
			if (mCheckFileStmt == null) {
				mCheckFileStmt = getDatabase().compileStatement("SELECT count(1) FROM tbl_file WHERE path = ?");
			}
			return mCheckFileStmt;
		}

		private synchronized SQLiteStatement getInsertFileStatement() {
			if (mInsertFileStmt == null) {
				mInsertFileStmt = getDatabase().compileStatement("INSERT INTO tbl_file VALUES (?, ?, ?, ?, ?)");
			}
			return mInsertFileStmt;
		}

		private synchronized SQLiteStatement getUpdateFileStatement() {
			if (mUpdateFileStmt == null) {
				mUpdateFileStmt = getDatabase().compileStatement("UPDATE tbl_file SET size = ?, data = ? WHERE path = ?");
			}
			return mUpdateFileStmt;
		}

		@Override
		public InputStream readFileMap() throws FileNotFoundException {
			return new FileInputStream(getFileMapFile(true));
		}

		@Override
		public OutputStream write(String name) throws IOException {
			return new ResourceOutputstream(name);
		}

		@Override
		public OutputStream writeFileMap() throws IOException {
			// Writes the update file map, which updateDatabase later moves over the production
			// one.
			File idxFile = getFileMapFile(false);
			idxFile.getParentFile().mkdirs();
			return new FileOutputStream(idxFile);
		}
		
		@Override
		public void delete(String name) throws IOException {
			SQLiteDatabase db = getDatabase();
			try {
				db.delete("tbl_dir", "path = ?", new String[]{name});
				db.delete("tbl_file", "path = ?", new String[]{name});
			} catch(Exception e) {
				throw new IOException(e);
			}
		}

		@Override
		public void commit() throws IOException {
			SQLiteDatabase db = getDatabase();
			try {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Synchronizing directories...");
				}
				// Delete old dataset
				db.delete("tbl_dir", null, null);

				// Do update...
				SQLiteStatement insertDir = getInsertDirStatement();
				// Sorting puts each parent before its sub-folders, so the stack in synchronizeDirs
				// already holds the parents when a child arrives.
				Cursor cursor = db.rawQuery("SELECT DISTINCT parent_dir FROM tbl_file ORDER BY parent_dir", new String[] {});
				try {
					if (cursor.moveToFirst()) {
						Stack<String> parents = new Stack<String>();
						parents.push("");
						do {
							synchronizeDirs(cursor.getString(0), insertDir, parents);
						} while (cursor.moveToNext());
					}
				} finally {
					if(cursor != null) cursor.close();
				}
				// Marks success before releaseDb ends the transaction, which then commits it. On
				// an exception the mark is skipped, the transaction rolls back and IOException is
				// thrown before updateDatabase runs.
				db.setTransactionSuccessful();
			} catch(Exception e){
				throw new IOException("Error while finalizing update database", e);
			} finally {
				releaseDb();
			}
			// Runs only after the update database is closed, because updateDatabase moves that
			// file over production.
			updateDatabase();
		}

		/**
		 * Rebuilds tbl_dir rows for dir and each missing ancestor. The stack holds every
		 * already-inserted directory with a trailing separator, so no directory is inserted twice:
		 * for parents "a", "a-b", "a/b" (in that sort order) "a" is not inserted again for "a/b".
		 */
		private void synchronizeDirs(String dir, SQLiteStatement stmt, Stack<String> parents) {
			String dirWithSeparator = dir + File.separatorChar;
			// Stops once this folder and, by the sorted walk, its ancestors are already present.
			if (parents.contains(dirWithSeparator)) return;

			String parent = new File(dir).getParent();
			// A top-level folder such as "a" gets parent "" and is inserted. For "" itself
			// getParent is null and the blank check ends the recursion, so no empty row is
			// written.
			if (parent == null) {
				if (StringUtils.isBlank(dir)) {
					return;
				} else {
					parent = "";
				}
			}

			stmt.bindString(1, dir);
			stmt.bindString(2, parent);
			stmt.execute();
			stmt.clearBindings();
			// Ancestors are handled after the row is inserted, and both are pushed before
			// returning. For "a/b" on a fresh stack this inserts ("a/b","a") and ("a",""), then
			// pushes "a/" and "a/b/".
			synchronizeDirs(parent, stmt, parents);
			parents.push(dirWithSeparator);
		}

		/**
		 * Closes statements before the database, then ends the transaction. The transaction
		 * commits only if commit marked it successful; otherwise it rolls back. Safe to call
		 * twice, since every field is nulled.
		 */
		private void releaseDb() {
			if(mInsertDirStmt != null) {
				mInsertDirStmt.close();
				mInsertDirStmt = null;
			}
			if(mCheckFileStmt != null) {
				mCheckFileStmt.close();
				mCheckFileStmt = null;
			}
			if(mInsertFileStmt != null) {
				mInsertFileStmt.close();
				mInsertFileStmt = null;
			}
			if(mUpdateFileStmt != null) {
				mUpdateFileStmt.close();
				mUpdateFileStmt = null;
			}
			if(mUpdateDb != null) {
				mUpdateDb.endTransaction();
				mUpdateDb.close();
				mUpdateDb = null;
			}
			if(mUpdateDbOpenHelper != null) {
				mUpdateDbOpenHelper.close();
				mUpdateDbOpenHelper = null;
			}
		}
		
		@Override
		public void close() throws Exception {
			releaseDb();
			SQLiteDatabase.releaseMemory();
			if(mDeflater != null) {
				mDeflater.end();
				mDeflater = null;
			}
			this.mDataBuffer = null;
			this.mDeflateBuffer = null;
		}

		@Override
		public void cleanup() {
			File dbFile = getDatabaseFile(false, false);
			try {
				FileUtils.delete(dbFile);
			} catch (Exception e) {
				Log.e(TAG, "Error while deleting temporary database files", e);
			}
			File fileMapFile = getFileMapFile(false);
			try {
				FileUtils.delete(fileMapFile);
			} catch (Exception e) {
				Log.e(TAG, "Error while deleting temporary file map data", e);
			}
		}

		private Deflater getDeflater() {
			if(mDeflater == null) mDeflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
			return mDeflater;
		}

		private byte[] getDeflateBuffer() {
			if(mDeflateBuffer == null) mDeflateBuffer = new byte[8192];
			return mDeflateBuffer;
		}

		/**
		 * One 15,000,000-byte buffer per editor holds the file being written; a file larger than
		 * that makes the stream's write throw ArrayIndexOutOfBoundsException.
		 */
		byte[] getDataBuffer() {
			if(mDataBuffer == null) mDataBuffer = new byte[15000000]; // work with up to 15 MB, even if most of it is not used in a single iteration.
			return mDataBuffer;
		}
		
		
		/**
		 * Stores the first rawSize bytes of the shared data buffer under name, deflated when
		 * isCompressibleData says so. The row is inserted when the path is new and updated when it
		 * exists.
		 */
		void writeFileEntry(String name, int rawSize) throws IOException {
			boolean compress = isCompressibleData(name);
			byte[] compressedData;
			if (compress) {
				Deflater deflater = getDeflater();
				deflater.reset();
				deflater.setInput(getDataBuffer(), 0, rawSize);
				deflater.finish();
				// Deflate output goes through a SharedByteArrayOutputstream, so the compressed
				// bytes land in the shared data buffer starting at index 0 and are copied out by
				// length.
				try (SharedByteArrayOutputstream baos = new SharedByteArrayOutputstream()) {
					byte[] buffer = getDeflateBuffer();
					while (!deflater.finished()) {
						int count = deflater.deflate(buffer);
						baos.write(buffer, 0, count);
					}
					compressedData = Arrays.copyOf(getDataBuffer(), baos.getLength());
				}
			} else {
				compressedData = Arrays.copyOf(getDataBuffer(), rawSize);
			}

			try {
				SQLiteStatement check = getCheckFileStatement();
				check.bindString(1, name);
				long count = check.simpleQueryForLong();
				if (count == 0) {
					// The parent folder comes from the path, so "maps/x.json" stores "maps" and
					// "x.json" stores "".
					String parent = new File(name).getParent();
					if (parent == null) {
						parent = "";
					}
					SQLiteStatement insert = getInsertFileStatement();
					insert.bindString(1, name);
					insert.bindString(2, parent);
					insert.bindLong(3, compress ? 1 : 0);
					insert.bindLong(4, rawSize);
					insert.bindBlob(5, compressedData);
					insert.execute();
					insert.clearBindings();
				} else {
					SQLiteStatement update = getUpdateFileStatement();
					update.bindLong(1, rawSize);
					update.bindBlob(2, compressedData);
					update.bindString(3, name);
					update.execute();
					update.clearBindings();
				}
				check.clearBindings();
			} catch(Exception e) {
				throw new IOException(e);
			}
		}

		/**
		 * Compares free space on the storage volumes that hold the production database and the
		 * external cache against the space the next update needs.
		 */
		public boolean isEnoughStorageSpaceForUpdate(long nextUpdateSize) {
			File dbProduction = getDatabaseFile(true, false);
            List<String> deviceStorages = createDeviceStorageList();
            String storagePathProd = getStoragePathOfFile(dbProduction, deviceStorages);
            long storageAvailSpaceDB = getFreeSpaceOfStorage(storagePathProd);
            String storagePathCache = getStoragePathOfFile(getExternalCacheDir(), deviceStorages);
            long storageAvailSpaceCache = getFreeSpaceOfStorage(storagePathCache);
            return calcNeededSpaceForUpdateAll(storagePathProd, storagePathCache, storageAvailSpaceDB, storageAvailSpaceCache,
                nextUpdateSize, dbProduction.length());
        }

        /**
         * Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
         * 4,096,000.
         */
        private long getFreeSpaceOfStorage(String storagePath) {
            StatFs statFS = new StatFs(storagePath);
            return statFS.getAvailableBlocksLong() * statFS.getBlockSizeLong();
        }

        private String getCanonicalPath(File file) {
            String path = null;
            try {
                path = file.getCanonicalPath();
            } catch (IOException e) {
                Log.e(TAG, "Error while getting canonical path of file: " + file, e);
            }
            return path;
        }

        /**
         * On one shared volume, 500 free with update 100 and current database 250 passes because
         * 500 > 100 * 2 + 250 = 450. On separate volumes the database side needs more than 350 and
         * the cache side more than 100.
         */
        private boolean calcNeededSpaceForUpdateAll(String storagePathProd, String storagePathCache, long storageAvailSpaceDB,
            long storageAvailSpaceCache, long nextUpdateSize, long DBSizeBeforeSwap) {
            if (storagePathProd.equals(storagePathCache)) {
                // needed 2x next update size + current db
                return storageAvailSpaceDB > nextUpdateSize * 2 + DBSizeBeforeSwap;
            } else {
                // needed next update size in prod storage + current db and next update size in cache
                return storageAvailSpaceDB > nextUpdateSize + DBSizeBeforeSwap && storageAvailSpaceCache > nextUpdateSize;
            }
        }

        /**
         * Candidate volume roots in order: the primary external storage, the SECONDARY_STORAGE
         * variable as given, and on API 21 the app data directory, where getDatabaseFile puts the
         * files on that release.
         */
        private List<String> createDeviceStorageList() {
            List<String> deviceStorages = new ArrayList<>();

            String primaryStorage = getCanonicalPath(Environment.getExternalStorageDirectory());
            if (!StringUtils.isBlank(primaryStorage)) {
                deviceStorages.add(primaryStorage);
            }

            String secondaryStorages = System.getenv("SECONDARY_STORAGE");
            if (!StringUtils.isBlank(secondaryStorages)) {
                deviceStorages.add(secondaryStorages);
            }

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                deviceStorages.add(getCheckedApplication().getApplicationInfo().dataDir);
            }

            return deviceStorages;
        }

        /**
         * Returns the first root the file's canonical path starts with, or null with a warning
         * when none matches or the path cannot be resolved.
         */
        private String getStoragePathOfFile(File file, List<String> deviceStorages) {
            String storagePathProd = null;

            String path = getCanonicalPath(file);

            if (!StringUtils.isBlank(path)) {
                for (String deviceStorage : deviceStorages) {
                    if (!StringUtils.isBlank(deviceStorage) && path.startsWith(deviceStorage)) {
                        storagePathProd = deviceStorage;
                        break;
                    }
                }
            }

            if (StringUtils.isBlank(storagePathProd)) {
                Log.w(TAG, "The given file-path is blank, which normally  never should happen. Filepath : " + path);
            }

            return storagePathProd;
        }
        
        /**
         * Delegates to the outer method, so the same API-specific locations and seeding rules
         * apply.
         */
        private File getDatabaseFile(boolean production, boolean copyProductionDb) {
        		return ResourceFileStorage.this.getDatabaseFile(production, copyProductionDb);
        }
        
        private File getExternalCacheDir() {
    			return getCheckedApplication().getExternalCacheDir();
        }
        
        /**
         * Collects one file's bytes in the editor's shared data buffer and stores them when
         * closed.
         */
        final class ResourceOutputstream extends SharedByteArrayOutputstream {
        		
        		private final String mPath;
        		
        		ResourceOutputstream(String path) {
        			mPath = path;
        		}
        		
        		@Override
        		public void close() throws IOException {
        			// The entry is written only on close; a stream that is never closed leaves no
        			// row.
        			writeFileEntry(mPath, getLength());
        			super.close();
        		}
        }
        
        /**
         * Each stream starts at index 0 of the editor's single data buffer, so two open streams of
         * one editor would overwrite each other's bytes.
         */
        private class SharedByteArrayOutputstream extends OutputStream {
        	
        		private int mIndex = 0;

			@Override
			public void write(int b) throws IOException {
				// No bounds check of its own; the array index check throws once mIndex reaches the
				// buffer length.
				getDataBuffer()[mIndex++] = (byte)b;
			}
			
			@Override
			public void write(byte[] buffer) throws IOException {
				this.write(buffer, 0, buffer.length);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				System.arraycopy(b, off, getDataBuffer(), mIndex, len);
				mIndex += len;
			}
			
			public int getLength() {
				return mIndex;
			}
        }

	}
}
