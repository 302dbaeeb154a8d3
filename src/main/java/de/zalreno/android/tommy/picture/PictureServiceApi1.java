/*
 * Scales pictures into a thumbnail file cache or an upload folder, resolves picture ids to files
 * on disk, and serves scaled pictures by URI. Public scaling calls check their input. They answer
 * at once from the file cache when a matching thumbnail exists; otherwise they queue a
 * ProcessMessage on the ASyncManager, which later calls run on a worker thread. run serializes
 * identical jobs through a reference-counted lock map, scales, and reports to either a Handler or
 * a Bundle that a blocked caller waits on. Cache names carry the hex source path, source byte size
 * and dimension, so getScaledPicture can rebuild the source from a URI and rescale when its size
 * changes. Picture ids are hex-encoded, pipe-joined parts; reservations and uploads go through
 * ReservationStorage and RemoteManager.
 */
package de.zalreno.android.tommy.picture;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.ConversionUtils;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.cache.CacheService;
import de.zalreno.android.tommy.core.cache.FileCache;
import de.zalreno.android.tommy.core.cache.FileEntry;
import de.zalreno.android.tommy.core.cache.MemoryCache;
import de.zalreno.android.tommy.core.concurrent.ASyncManager;
import de.zalreno.android.tommy.core.concurrent.ASyncProcessor;
import de.zalreno.android.tommy.core.concurrent.ProcessMessage;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.remote.DownloadTarget;
import de.zalreno.android.tommy.file.remote.FileSource;
import de.zalreno.android.tommy.file.remote.PostProcessor;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.android.tommy.file.remote.RequestMethod;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The picture service implementation.
 */
@ApiVersion(1)
@Component(PictureService.class)
@Singleton
public class PictureServiceApi1 implements PictureService, ASyncProcessor {

	private static final String TAG = "PictureService";

	/**
	 * Bound to the media _ID taken from the second part of a picture id in getCheckedPictureFile.
	 */
	private final static String PICTURE_SELECTION = MediaStore.Images.Media._ID + " = ?";

	/**
	 * Column order matters: getCheckedPictureFile reads the MIME type at index 0, the size at
	 * index 1 and the file path at index 2.
	 */
	private static final String[] PICTURE_FIELDS = {
			MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.DATA
	};

	/**
	 * These IDs double as indexes into SIGNATURES, so getSignatureIdFromHeader returns the index
	 * of the matching signature and getImageMimeType switches on it.
	 */
	public final static int SIGNATURE_ID_JPEG = 0;
	public final static int SIGNATURE_ID_PNG = 1;

	/**
	 * Number of header bytes read from a file; it equals the length of the PNG signature, 16 hex
	 * characters giving 8 values.
	 */
	private static final int MAX_SIGNATURE_LENGTH = 8;

	/**
	 * The KEY_ constants name entries in two kinds of Bundle: the scaling job parameters and the
	 * callback result read back by obtainScalingResult.
	 */
	private static final String KEY_SOURCE = "src";

	private static final String KEY_SOURCE_FILE = "srcFile";

	private static final String KEY_DIM = "dim";

	private static final String KEY_HIGH_QUALITY = "highQuality";

	private static final String KEY_TARGET_FILE = "targetFile";

	private static final String KEY_ERROR = "error";

	/**
	 * Relative FileService path under which high-quality upload copies are stored, one file per
	 * picture id.
	 */
	private static final String UPLOAD_PREPARED_BASE_PATH = "upl-pictures";

	private static final int[] SIGNATURE_PNG = hexStringToIntArray("89504E470D0A1A0A");
	private static final int[] SIGNATURE_JPEG = hexStringToIntArray("FFD8FF");
	private static final int[][] SIGNATURES;

	static {
		SIGNATURES = new int[2][];
		SIGNATURES[SIGNATURE_ID_JPEG] = SIGNATURE_JPEG;
		SIGNATURES[SIGNATURE_ID_PNG] = SIGNATURE_PNG;
	}

	private final WeakReference<Application> mApp;

	private final ASyncManager mASyncManager;

	private final FileService mFileService;
	private final ReservationStorage mReservationStorage;

	private final PictureScaler mPictureScaler;
	private final ExifHandler mExifHandler;

	private final RemoteManager mRemoteManager;

	/**
	 * Maps "srcFile|dim|highQuality" to the number of threads running or waiting on that scaling
	 * job; the map itself is the lock for get, put and remove.
	 */
	private final HashMap<String, AtomicInteger> mProcessingFilesRefs;

	private final MemoryCache mMemoryCache;
	private final FileCache mFileCache;

	private final List<String> mSupportedMimeTypes;

	/**
	 * Dimension levels read from configuration; getNormalizedDimension rounds a requested size up
	 * to the first level that fits.
	 */
	private final List<Integer> mDimLevels;

	/**
	 * Scheme prefix of scaled picture URIs; createScalingResult builds URIs with it and
	 * dispatchRequest accepts only URLs that start with it.
	 */
	private final String mUrlSchema;

	@Inject
	PictureServiceApi1(Application app,
					   Configuration config,
					   ASyncManager asyncManager,
					   FileService fileService,
					   ReservationStorage reservationStorage,
					   PictureScaler pictureScaler,
					   @Named(value = "DefaultAndroid") ExifHandler exifHandler,
					   RemoteManager remoteManager,
                       CacheService cacheService) {
		// Only a weak reference is kept, so getCheckedApplication throws once the Application has
		// been collected.
		mApp = new WeakReference<Application>(app);

		mASyncManager = asyncManager;
		mFileService = fileService;
		mReservationStorage = reservationStorage;

		mPictureScaler = pictureScaler;
		mExifHandler = exifHandler;

		mRemoteManager = remoteManager;

		mProcessingFilesRefs = new HashMap<String, AtomicInteger>();

		// The configured memory cache size is divided by 100, so a value of 25 is passed as 0.25f.
		mMemoryCache = cacheService.obtainMemoryCache(config.getInt("pgx_PictureApi_MemCacheSize")/100.0f);
        mFileCache = cacheService.obtainFileCache("thumbs", config.getInt("pgx_PictureApi_FileCacheSize"));

		mSupportedMimeTypes = config.getStrings("pgx_PictureApi_SupportedMimeTypes");
		mDimLevels = config.getIntegers("pgx_PictureApi_DimensionLevels");
		mUrlSchema = config.getString("pgx_PictureApi_UrlSchema");

		// Registers under the same name that createScalingMessage uses in obtainMessage, so queued
		// scaling messages are routed back to run.
		asyncManager.addProcessor("PictureService", this);
	}

	@Override
	public void finalize() throws Throwable {
		// Both caches are closed when the service is finalized; the null checks cover a
		// constructor that failed before the fields were set.
		if (mFileCache != null)
			mFileCache.close();
		if (mMemoryCache != null)
			mMemoryCache.close();
		super.finalize();
	}

	protected final Application getCheckedApplication()
			throws IllegalStateException {
		// Throws IllegalStateException rather than returning null once the weakly held Application
		// is gone.
		Application app = mApp.get();
		if (app == null) {
			throw new IllegalStateException("The application is not avaialble.");
		}
		return app;
	}

	@Override
	public List<String> getPictureMimeTypes() {
		return mSupportedMimeTypes;
	}

	@Override
	public int getNormalizedDimension(int dim) {
		// Walks the levels in list order and takes the first one that is not smaller than dim;
		// with levels [128, 256, 512], 200 becomes 256, while 600 matches none and is returned
		// unchanged.
		for (Integer level : mDimLevels) {
			if (dim <= level.intValue()) {
				dim = level.intValue();
				break;
			}
		}
		return dim;
	}

	@Override
	public void getFolders(FolderViewType view, FolderListOutputBuilder<?> output)
			throws IllegalArgumentException, TommyException {
		if (view == null)
			throw new IllegalArgumentException("The folder view type is null.");
		if (output == null)
			throw new IllegalArgumentException("The output builder is null.");

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Folders requested: view=" + view);
		}

		// The view name selects the FolderView component that lists the folders into the builder.
		Components.getComponents().getInstance(
			view.name(), FolderView.class).getFolders(output);
	}

	@Override
	public void getPictures(String id, PictureListOutputBuilder<?> output)
			throws IllegalArgumentException, TommyException {
		if (id == null)
			throw new IllegalArgumentException("The folder id is null.");
		if (output == null)
			throw new IllegalArgumentException("The output builder is null.");

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Pictures requested for folder: " + id);
		}

		// A folder id decodes to at least two parts: the view name, which picks the FolderView
		// component, and the view-specific folder id.
		String[] parts;
		try {
			parts = parseId(id);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid folder id: " + id, e);
		}

		Components.getComponents().getInstance(
			parts[0], FolderView.class).getPictures(parts[1], output);
	}

	@Override
	public void scalePicture(String src, int dim, Handler callback)
			throws IllegalArgumentException, TommyException {
		if (src == null)
			throw new IllegalArgumentException("The picture id is null.");
		if (dim < 1)
			throw new IllegalArgumentException("The dimension is lower than 1.");
		if (callback == null)
			throw new IllegalArgumentException("The callback is null.");

		// The picture id is first resolved and checked against the media store or reservations, so
		// a changed or unknown picture fails here with a TommyException.
		scalePicture(src, getCheckedPictureFile(src), dim, false, callback);
	}

	@Override
	public void scalePictureFile(String src, int dim, Handler callback)
			throws IllegalArgumentException, TommyException {
		if (src == null)
			throw new IllegalArgumentException("The source is null.");
		if (dim < 1)
			throw new IllegalArgumentException("The dimension is lower than 1.");
		if (callback == null)
			throw new IllegalArgumentException("The callback is null.");

		// Here src is already a file path, so it serves both as the source label and as the file
		// to scale.
		scalePicture(src, src, dim, false, callback);
	}

	@Override
	public void prepareForUpload(String src, int dim, Handler callback)
			throws IllegalArgumentException, TommyException {
		if (src == null)
			throw new IllegalArgumentException("The picture id is null.");
		if (dim < 1)
			throw new IllegalArgumentException("The dimension is lower than 1.");
		if (callback == null)
			throw new IllegalArgumentException("The callback is null.");

		// Same flow as scalePicture, but in high-quality mode: the result goes to the upload
		// folder instead of the thumbnail cache, and the job is queued with low priority.
		scalePicture(src, getCheckedPictureFile(src), dim, true, callback);
	}

	/**
	 * Shared by the three public scaling calls: it checks that the file exists, answers from the
	 * cache when it can, and otherwise queues an asynchronous job with the given callback as its
	 * reply target.
	 */
	private void scalePicture(String src, String srcFile, int dim, boolean highQuality,
							  Handler callback)
			throws TommyException {
		File file = new File(srcFile);
		if (!file.isFile()) {
			throw new TommyException(EC_PICTURE_NOT_FOUND,
									 "Picture (source: " + src + ") not found.");
		}

		// Only a thumbnail comes from the thumbnail cache: an upload copy is its own file.
		String cacheFile = highQuality ? null : findCachedFile(srcFile,
				Math.min(dim, mPictureScaler.getMaxSupportedDimension()));
		// The lookup caps dim at the scaler's maximum, the same cap run applies, so the cache
		// names searched here match the names run creates.
		if (cacheFile != null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Scaled picture (source: " + src + ") already available. " +
						"No picture scaling needed.");
			}

			// A cache hit is reported by sending the callback message right away from the calling
			// thread; no job is queued.
			callback.sendMessage(createCallbackMessage(callback, src, dim,
					highQuality, cacheFile, null));
			return;
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Scale picture (source: " + src + ") asynchronously");
		}

		ProcessMessage msg =
				createScalingMessage(src, srcFile, dim, highQuality, callback);

		// Upload copies queue with low priority, thumbnails with normal priority; only the
		// synchronous path below uses high priority.
		mASyncManager.queue(msg, highQuality ? ASyncManager.Priority.LOW : ASyncManager.Priority.NORMAL);
	}

	/**
	 * Blocks the calling thread until a queued thumbnail job for the file path src has finished,
	 * then returns its result or throws its error.
	 */
	private ScalingResult forceScalePictureFile(String src, int dim)
			throws TommyException {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Scale picture (source: " + src + ") synchronously");
		}

		// This Bundle is both the reply target of the job and the monitor the caller waits on;
		// notifyCallback fills in the target file or the error and then calls notify on it.
		Bundle target = createCallbackBundle(src, dim, false, null, null);
		// The lock is taken before queueing, so notifyCallback, which also synchronizes on the
		// Bundle, cannot finish until this thread has released the lock in wait(). The loop
		// re-checks the two result keys after every wakeup; an interrupt is only logged, and
		// waiting goes on.
		synchronized (target) {
			// create message
			ProcessMessage msg = createScalingMessage(src, src, dim, false, target);

			// run message with priority high
			mASyncManager.queue(msg, ASyncManager.Priority.HIGH);

			// wait for result
			while (target.getString(KEY_TARGET_FILE, null) == null &&
					target.getSerializable(KEY_ERROR) == null) {
				try {
					target.wait();
				} catch (InterruptedException e) {
					Log.e(TAG, "Error while waiting for synchronous picture scaling.", e);
				}
			}
		}

		ScalingResult result = obtainScalingResult(target);

		// Turns an error that the worker stored in the Bundle into a thrown exception for the
		// synchronous caller.
		result.checkScalingError();

		return result;
	}

	private Message createCallbackMessage(Handler callback, String src, int dim,
										 boolean highQuality, String targetFile,
										 TommyException error) {
		// The message is obtained from the target Handler, so sendMessage delivers it to that
		// Handler.
		Message msg = callback.obtainMessage();
		msg.setData(createCallbackBundle(src, dim, highQuality, targetFile, error));
		return msg;
	}

	private Bundle createCallbackBundle(String src, int dim, boolean highQuality,
									   String targetFile, TommyException error) {
		// Result keys are written only when present, so obtainScalingResult reads a missing target
		// file as null and a missing error as null.
		Bundle bundle = new Bundle(10);
		bundle.putString(KEY_SOURCE, src);
		bundle.putInt(KEY_DIM, dim);
		bundle.putBoolean(KEY_HIGH_QUALITY, highQuality);
		if (targetFile != null)
			bundle.putString(KEY_TARGET_FILE, targetFile);
		if (error != null)
			bundle.putSerializable(KEY_ERROR, error);
		return bundle;
	}

	/**
	 * The job parameters go in the message bundle; target, either a Handler or a waiting Bundle,
	 * is what notifyCallback later reads back through getData.
	 */
	private ProcessMessage createScalingMessage(String src, String srcFile, int dim,
											   boolean highQuality, Object target) {
		ProcessMessage msg = mASyncManager.obtainMessage("PictureService");

		Bundle bundle = new Bundle(10);
		msg.setBundle(bundle);
		bundle.putString(KEY_SOURCE, src);
		bundle.putString(KEY_SOURCE_FILE, srcFile);
		bundle.putInt(KEY_DIM, dim);
		bundle.putBoolean(KEY_HIGH_QUALITY, highQuality);

		msg.setData(bundle);
		msg.setData(target);

		return msg;
	}

	/**
	 * Cache names have the form hexPath_size_dim.ext, so the regex matches every cached scale of
	 * this source at this dimension, whatever source size it was made from. Hex digits hold no
	 * underscore, so split("_")[1] is always the recorded source size. For a 2048-byte source at
	 * dim 256, "<hex>_2048_256.jpeg" is returned only while the file is still 2048 bytes long.
	 */
	private String findCachedFile(String srcFile, int dim) {
		// find and check all cached picture files
		for (String cacheFile : mFileCache.find(
				ConversionUtils.encodeHex(srcFile.getBytes()) + "_[0-9]+_" + dim + "\\..*")) {
			// extract source picture size
			long size;
			try {
				size = Long.valueOf(cacheFile.substring(0,
						cacheFile.lastIndexOf('.')).split("_")[1]);
			} catch (Exception e) {
				// A cache name that matches the pattern but has no numeric size part is reported
				// as an invalid URI rather than skipped.
				throw new IllegalArgumentException(
						"The picture file URI is invalid.", e);
			}

			// check if source picture size has changed
			File file = new File(srcFile);
			if (size == file.length()) {
				return cacheFile;
			}
		}

		return null;
	}

	@Override
	public void run(ProcessMessage msg) {
		// Runs on an ASyncManager worker for every queued scaling message, whether it came from a
		// Handler-based call or from forceScalePictureFile.
		Bundle bundle = msg.getBundle();

		String srcFile = bundle.getString(KEY_SOURCE_FILE);
		String src = bundle.getString(KEY_SOURCE);
		int dim = bundle.getInt(KEY_DIM);
		boolean highQuality = bundle.getBoolean(KEY_HIGH_QUALITY);

		// High-quality scaling keeps the requested dimension; thumbnails are capped at the
		// scaler's maximum, so a 4000 request with a maximum of 1024 scales to 1024.
		int scaleDim = highQuality ? dim : Math.min(dim, mPictureScaler.getMaxSupportedDimension());

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Scale picture (source: " + srcFile + "): dim=" + scaleDim +
				" (" + dim + ")");
		}

		Pair<String, TommyException> result = null;

		try {
			// The first job for a key returns at once; a later job with the same source, dimension
			// and mode blocks here until the running job has finished.
			waitForConcurrentScaling(srcFile, scaleDim, highQuality);
		} catch (InterruptedException e) {
			// When the wait is interrupted, no scaling runs and notifyScalingFinished is skipped;
			// the caller receives the interruption as a TommyException.
			result = new Pair<String, TommyException>(null, new TommyException(e));
		}

		if (result == null) {
			try {
				result = highQuality ? runHighQualityScaling(srcFile, src, scaleDim) :
								runThumbnailScaling(srcFile, src, scaleDim);
			} finally {
				// Runs in finally, so threads waiting on the same key are woken even if scaling
				// throws an unchecked exception.
				notifyScalingFinished(srcFile, scaleDim, highQuality);
			}
		}

		notifyCallback(result, msg);
	}

	/**
	 * Handler targets get a new message built from the job bundle. A Bundle target belongs to a
	 * thread blocked in forceScalePictureFile, and exactly one of the two result keys is filled in
	 * before notify wakes that thread.
	 */
	protected void notifyCallback(Pair<String, TommyException> result, ProcessMessage msg) {
		Bundle bundle = msg.getBundle();
		int dim = bundle.getInt(KEY_DIM);
		boolean highQuality = bundle.getBoolean(KEY_HIGH_QUALITY);

		String targetFile = result.first;
		TommyException error = result.second;

		Object target = msg.getData();

		if (target instanceof Handler) {
			((Handler) target).sendMessage(createCallbackMessage(
					(Handler) target, bundle.getString(KEY_SOURCE), dim,
					highQuality, targetFile, error));
		} else {
			synchronized (target) {
				Bundle resultBundle = (Bundle) target;
				if (error == null) {
					resultBundle.putString(KEY_TARGET_FILE, targetFile);
				} else {
					resultBundle.putSerializable(KEY_ERROR, error);
				}
				target.notify();
			}
		}
	}

	private Pair<String, TommyException> runThumbnailScaling(String srcFile, String src, int dim) {
		// The cache is checked again because a job that waited in waitForConcurrentScaling usually
		// finds the file that the job before it just cached.
		String cacheFile = findCachedFile(srcFile, dim);
		if (cacheFile != null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Scaled picture (source: " + src + ") already available. " +
					"No picture scaling needed.");
			}
			return new Pair<String, TommyException>(cacheFile, null);
		}

        TommyException error = null;
		String targetFile = null;
		try {
			// The picture is written into an unnamed cache entry first, because the file name
			// needs the output format that only the scaler returns.
			FileEntry cacheEntry = mFileCache.obtainFileEntry();

			Bitmap.CompressFormat format;
			try (OutputStream out = cacheEntry.getOutputStream()) {
				format = mPictureScaler.scalePicture(
						srcFile, dim, false, out);
			}

			// determine cache file name
			targetFile = ConversionUtils.encodeHex(srcFile.getBytes()) + "_" +
					new File(srcFile).length() + "_" + dim + "." +
                    format.name().toLowerCase();

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Caching scaled picture (source: " + srcFile + "): " +
					"cacheFile=" + targetFile);
			}
			// Any failure, whether a TommyException or not, is returned in the Pair rather than
			// thrown, so run can always notify the callback.
			mFileCache.cache(targetFile, cacheEntry);
 		} catch (TommyException e) {
			error = e;
		} catch (Exception e) {
            error = new TommyException(e);
        }

		return new Pair<String, TommyException>(targetFile, error);
	}

	private Pair<String, TommyException> runHighQualityScaling(String srcFile, String src, int dim) {
		// The upload copy is keyed by the picture id, so a second prepareForUpload for the same
		// picture reuses the stored file, whatever dimension was asked for.
		String targetFile = getUploadPreparedPictureFile(src);

		if (mFileService.isFile(targetFile) != null) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Scaled picture (source: " + src + ") already available. " +
						"No picture scaling needed.");
			}
			return new Pair<String, TommyException>(targetFile, null);
		}

		Bitmap.CompressFormat format = null;
		try {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Storing high quality scaled picture (source: " +
						srcFile + "): targetFile=" + targetFile);	
			}

			format = null;
			try (OutputStream out = mFileService.write(targetFile, FileStorageType.UNPROTECTED)) {
				format = mPictureScaler.scalePicture(
						srcFile, dim, true, out);
			}

			// A null format means no usable output was produced, so the partly written target is
			// removed and the source file is returned below.
			if(format == null) {
				mFileService.delete(targetFile);
			} else if (format == Bitmap.CompressFormat.JPEG && "image/jpeg".equals(getImageMimeType(srcFile))){
				// only a JPEG source has an EXIF block to copy
				mExifHandler.patchExifData(srcFile,
						mFileService.getAbsolutePath(targetFile));
			}
		} catch (Exception e) {
			// Errors are only logged here and never put in the result; the caller gets the source
			// path instead of a scaled copy.
			Log.d(TAG, e.getMessage(), e);
			// The scaled copy is dropped, so the source is the picture to use.
			format = null;
			try {
				mFileService.delete(targetFile);
			} catch (Exception e1) {
				Log.d(TAG, e1.getMessage(), e1);
			}
		}

		// The second element is always null in this mode, so high-quality scaling never reports an
		// error through the callback.
		return new Pair<String, TommyException>(
				format != null ? targetFile : srcFile, null);
	}

	private void waitForConcurrentScaling(String srcFile, int dim, boolean highQuality)
			throws InterruptedException {
		boolean isDebug = Log.isLoggable(TAG, Log.DEBUG);
		String logPrefix = null;
		if (isDebug) {
			logPrefix = "Waiting for concurrent scaling operation: ";
		}

		// The key includes the dimension and the mode, so thumbnail and upload jobs for the same
		// file, or thumbnails of different sizes, never block each other.
		String processingKey = srcFile + "|" + dim + "|" + highQuality;

		// try to obtain 'lock' object
		AtomicInteger refCnt;
		synchronized (mProcessingFilesRefs) {
			if (!mProcessingFilesRefs.containsKey(processingKey)) {
				// A new counter starts at 1 and stands for the job that is about to run; this
				// thread returns at once and does the scaling itself.
				mProcessingFilesRefs.put(processingKey, new AtomicInteger(1));
				return;
			} else {
				refCnt = mProcessingFilesRefs.get(processingKey);
			}
		}

		// Between the map lookup and this lock, the running job may have brought the counter to
		// zero and removed it from the map.
		synchronized (refCnt) {
			// The scaling finished and dropped this counter after it was fetched: start over.
			if (refCnt.get() == 0) {
				// Starting over either registers this thread as the new first job or attaches it
				// to a newer counter.
				waitForConcurrentScaling(srcFile, dim, highQuality);
				return;
			}
			// increment reference counter
			refCnt.incrementAndGet();
			if (isDebug) {
				Log.d(TAG, logPrefix + "refCount=" + refCnt.get());
			}

			// wait for scaling operation finish
			refCnt.wait();
		}
	}

	/**
	 * Each thread that returned normally from waitForConcurrentScaling calls this once after
	 * scaling. Example: A registers with 1, B raises it to 2 and waits; A finishes, the counter
	 * drops to 1 and B is woken; B scales (usually a cache hit), drops it to 0 and removes the
	 * key.
	 */
	private void notifyScalingFinished(String srcFile, int dim, boolean highQuality) {
		boolean isDebug = Log.isLoggable(TAG, Log.DEBUG);

		String processingKey = srcFile + "|" + dim + "|" + highQuality;

		// obtain 'lock' object
		AtomicInteger refCnt;
		synchronized (mProcessingFilesRefs) {
			refCnt = mProcessingFilesRefs.get(processingKey);
		}

		// notify
		synchronized (refCnt) {
			int remaining = refCnt.decrementAndGet();
			if (remaining == 0) {
				if (isDebug) {
					Log.d(TAG, "No further threads waiting for " +
								"scaling operation");
				}
				synchronized(mProcessingFilesRefs) {
					mProcessingFilesRefs.remove(processingKey);
				}
			} else {
				if (isDebug) {
					Log.d(TAG, "Notify waiting threads about scaling result");
				}
				// notifyAll wakes every waiter at once; each then runs its own scaling call and
				// decrements the counter itself.
				refCnt.notifyAll();
			}
		}
	}

	private ScalingResult createScalingResult(String src, int dim, boolean highQuality,
											  String targetFile, TommyException error)
			throws IllegalArgumentException {
		String targetUri = targetFile == null ? null : mUrlSchema + "://" + targetFile;
		return new ScalingResult(src, dim, highQuality, targetFile, targetUri, error);
	}

	@Override
	public ScalingResult obtainScalingResult(Message msg)
			throws IllegalArgumentException {
		if (msg == null)
			throw new IllegalArgumentException("The message is null.");

		// Reads the callback Bundle attached to a Handler message sent by this service.
		return obtainScalingResult(msg.getData());
	}

	/**
	 * Any failure while reading the bundle, including an error entry that is not a TommyException,
	 * is reported as IllegalArgumentException.
	 */
	private ScalingResult obtainScalingResult(Bundle bundle) {
		try {
			return createScalingResult(
				bundle.getString(KEY_SOURCE),
				bundle.getInt(KEY_DIM),
				bundle.getBoolean(KEY_HIGH_QUALITY),
				bundle.getString(KEY_TARGET_FILE, null),
					(TommyException) bundle.getSerializable(KEY_ERROR));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid scaling message.", e);
		}
	}

	/**
	 * Synchronized on the service, so lookups, rescaling after a source change, and
	 * clearScaledPictures run one at a time.
	 */
	@Override
	public synchronized LocalFile getScaledPicture(String uri)
			throws IllegalArgumentException, TommyException, IOException {
		if (uri == null)
			throw new IllegalArgumentException("The URI is null.");

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Scaled picture is requested: " + uri);
		}

		// extract file URI part and file name
		uri = getPictureFileFromUri(uri);

		// extract picture file data
		String srcFile;
		long srcFileSize;
		int dim;
		try {
			// The extension is cut off, then the name splits into hex path, source size and
			// dimension; for "<hex>_2048_256.jpeg" this gives size 2048 and dim 256.
			String[] picturePart = uri.substring(0,
					uri.lastIndexOf('.')).split("_");
			srcFile = new String(ConversionUtils.decodeHex(picturePart[0]));
			srcFileSize = Long.valueOf(picturePart[1]);
			dim = Integer.valueOf(picturePart[2]);
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"The picture file URI is invalid.", e);
		}

		// check if source file exists
		if (!new File(srcFile).isFile()) {
			// A missing source makes every cached scale of it useless, so all of its entries are
			// removed, whatever size or dimension they were made for.
			cleanScaledPictures(srcFile);

			throw new TommyException(EC_PICTURE_NOT_FOUND,
					"Picture source file not exists: " + srcFile);
		} else if (srcFileSize != new File(srcFile).length()) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Source picture has changed -> " +
						"create new scaled picture");
			}

			// clean old picture files
			cleanScaledPictures(srcFile, srcFileSize);

			// force to create new scaled picture, named after the new size
			uri = forceScalePictureFile(srcFile, dim).getTargetFile();
		}

		// check memory cache
		synchronized (mMemoryCache) {
			// The memory cache is keyed by the bare cache file name, the same key used for the
			// file cache and by cleanScaledPictures.
			byte[] data = mMemoryCache.get(uri);
			if (data != null) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Load picture from memory cache");
				}
				return new LocalFile(new ByteArrayInputStream(data),
						FileUtils.guessMimeType(uri), data.length);
			}
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Load picture from file cache");
		}

		InputStream in = mFileCache.get(uri);

 		if (in == null) {
			Log.d(TAG, "Picture not found in file cache");

			// create scaled picture (and cache it) if not available 
			forceScalePictureFile(srcFile, dim);
			in = mFileCache.get(uri);


 		}

		// The whole picture is read into memory so it can be stored in the memory cache and
		// returned as a fresh stream; the file cache stream is closed in finally.
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			StreamUtils.copy(in, out);
			byte[] data = out.toByteArray();
			mMemoryCache.cache(uri, data);

			return new LocalFile(new ByteArrayInputStream(data),
					FileUtils.guessMimeType(uri), data.length);
		} finally {
			in.close();
		}
	}

	/**
	 * The picture id becomes the file name under the upload folder; runHighQualityScaling and
	 * createUpload both use this path.
	 */
	private String getUploadPreparedPictureFile(String pictureId) {
		return UPLOAD_PREPARED_BASE_PATH + "/" + pictureId;
	}

	/**
	 * A picture id decodes to view name, media id, MIME type and size. A reserved file wins if its
	 * length still equals the size in the id; otherwise the media store row with that _ID must
	 * still have the same MIME type and size, and its stored file path is returned.
	 */
	@Override
	public String getCheckedPictureFile(String pictureId) throws TommyException {
		// split picture id
		String[] parts;
		int size;
		try {
			parts = parseId(pictureId);
			size = Integer.valueOf(parts[3]);
		} catch (Exception e) {
			// A malformed id or a non-numeric size part gives IllegalArgumentException, before any
			// storage is read.
			throw new IllegalArgumentException("Invalid picture id: " + pictureId, e);
		}

		// first check reservation storage
		String reservedFile = mReservationStorage.findPictureFile(pictureId);
		if (reservedFile != null) {
			// perform size check
			File file = new File(reservedFile);
			if (file.length() != size) {
				throw new TommyException(EC_INVALID_PICTURE,
						"Picture has changed (file size has changed).");
			}

			return reservedFile;
		}

		// if the picture is not reserved, try to find it as static picture of the main storage
		try (Cursor c = getCheckedApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PICTURE_FIELDS,
				PICTURE_SELECTION, new String[] { parts[1] }, null)) {
			// A null cursor or an empty result both mean the picture is not in the media store.
			if (c == null || !c.moveToNext()) {
				throw new TommyException(EC_PICTURE_NOT_FOUND,
						"Picture not found.");
			}

			// get mime type from query
			String mimeType = c.getString(0);
			// check if mime type has changed
			if (!parts[2].equals(mimeType)) {
				throw new TommyException(EC_INVALID_PICTURE,
						"Picture has changed (mime type has changed).");
			}

			// perform size check
			if (size != c.getLong(1)) {
				throw new TommyException(EC_INVALID_PICTURE,
						"Picture has changed (file size has changed).");
			}

			return c.getString(2);
		} catch (Exception e) {
			// The catch also takes the TommyExceptions thrown inside the try block, so callers
			// receive them wrapped in a new TommyException.
			throw new TommyException("Error while validating picture (id: " + pictureId +
					").", e);
		}
	}

	private String getPictureFileFromUri(String uri) {
		if (uri.startsWith(mUrlSchema + "://")) {
			// remove scheme and query part
			uri = uri.substring(mUrlSchema.length() + 3);

			int qPos;
			if ((qPos = uri.indexOf('?')) > -1) {
				uri = uri.substring(0, qPos);
			}
		}
		return uri;
	}

	@Override
	public String getAcceptedSchema() {
		return mUrlSchema;
	}

	@Override
	public LocalFile dispatchRequest(String url)
			throws IllegalArgumentException, TommyException, IOException {
		if (url == null)
			throw new IllegalArgumentException("The URL is null.");

		if (!url.startsWith(mUrlSchema + "://")) {
			throw new IllegalArgumentException(
					"The URL cannot be handled by the picture service.");
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Dispatching picture file URL: " + url);
		}

		// getScaledPicture strips the scheme and query again before it parses the cache file name.
		return getScaledPicture(url);
	}

	@Override
	public synchronized void clearScaledPictures() {
		// Synchronized with getScaledPicture, so a request cannot read a cache while it is being
		// cleared.
		mMemoryCache.clear();
		mFileCache.clear();

		// clear upload picture location
		clearUploadPictures();
	}

	@Override
	public synchronized void clearUploadPictures() {
		try {
			// Deleting the base path removes every prepared upload copy at once; any failure is
			// only logged.
			mFileService.delete(UPLOAD_PREPARED_BASE_PATH);
		} catch (Exception e) {
			Log.w(TAG, "Error while upload picture location.");
		}
	}

	private void cleanScaledPictures(String srcFile) {
		cleanScaledPictures(srcFile, ConversionUtils.encodeHex(srcFile.getBytes()) + "_.*");		
	}

	/**
	 * Matches every cached scale that was made from a source of exactly this byte size, at any
	 * dimension.
	 */
	private void cleanScaledPictures(String srcFile, long srcFileSize) {
			cleanScaledPictures(srcFile,
				ConversionUtils.encodeHex(srcFile.getBytes()) + "_" + srcFileSize + "_.*");
	}

	/**
	 * Each matching name is dropped from both caches, because getScaledPicture stores files under
	 * the same name in both.
	 */
	private void cleanScaledPictures(String src, String pattern) {
		for (String cacheFile : mFileCache.find(pattern)) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Cleaning cache for picture (source: " + src + "): "+
					"cacheFile=" + cacheFile);
			}

			// remove picture from caches
			mMemoryCache.remove(cacheFile);
			mFileCache.remove(cacheFile);
		}
	}

	@Override
	public void reservePicture(String pictureId, String context)
			throws IllegalArgumentException, TommyException {
		if (pictureId == null)
			throw new IllegalArgumentException("The picture id is null.");
		if (context == null)
			throw new IllegalArgumentException("The context is null.");

		// check for picture file
		String pictureFile = getCheckedPictureFile(pictureId);

		// The file path is resolved and checked first, so only a picture that still matches its id
		// can be reserved.
		mReservationStorage.reservePicture(pictureId, pictureFile, context);
	}

	@Override
	public void releasePicture(String pictureId, String context)
			throws IllegalArgumentException, TommyException {
		if (pictureId == null)
			throw new IllegalArgumentException("The picture id is null.");
		if (context == null)
			throw new IllegalArgumentException("The context is null.");

		mReservationStorage.releasePicture(pictureId, context);
	}

	@Override
	public void releasePictures(String context)
			throws IllegalArgumentException, TommyException {
		if (context == null)
			throw new IllegalArgumentException("The context is null.");

		mReservationStorage.releasePictures(context);
	}

	@Override
	public Collection<String> getReservedPictureIds(String context)
			throws IllegalArgumentException, TommyException {
		if (context == null)
			throw new IllegalArgumentException("The context is null.");

		return mReservationStorage.getReservedPictureIds(context);
	}

	@Override
	public Collection<PictureInfo> getReservedPictureInfo(String context)
			throws IllegalArgumentException, TommyException {
		if (context == null)
			throw new IllegalArgumentException("The context is null.");

		return getCheckedReservedPictureInfo(
				mReservationStorage.getReservedPictureIds(context));
	}

	/**
	 * Every id produces one entry; any failure while resolving it, or a blank path, marks that
	 * picture invalid instead of aborting the whole list.
	 */
	private Collection<PictureInfo> getCheckedReservedPictureInfo(
			Collection<String> pictureIds) {
		HashSet<PictureInfo> infos = new HashSet<>();
		for (String pictureId : pictureIds) {
			boolean valid = false;

			try {
				valid = !StringUtils.isBlank(getCheckedPictureFile(pictureId));
			} catch (Exception e) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Searching failed for picture with id: " + pictureId, e);
				}
			}

			infos.add(new PictureInfo(pictureId, valid));
		}
		return infos;
	}

	@Override
	public RequestHandle createUpload(String src, String targetUrl,
			Map<String, String> headers, Map<String, String> urlParams,
			Map<String, String> formData)
			throws IllegalArgumentException, TommyException, TommyRuntimeException {
		if (src == null)
			throw new IllegalArgumentException("The picture id is null.");

		String preparedFile = null;
		// A prepared copy exists only if prepareForUpload ran for this id; if it cannot be
		// resolved to an absolute path, the checked original is sent instead.
		String lockedFile = getUploadPreparedPictureFile(src);
		if (mFileService.isFile(lockedFile) != null) {
			try {
				preparedFile = mFileService.getAbsolutePath(lockedFile);
			} catch (FileNotFoundException e) {
				// ignore this and use the "original" picture
			}
		}

		File file = new File(preparedFile == null ?
				getCheckedPictureFile(src) : preparedFile);

		// prepare source: the mime type of the file that is sent
		String srcMimeType = getImageMimeType(file.getPath());
		FileSource fsrc = new FileSource(file, srcMimeType == null ? "image/jpeg" : srcMimeType);

		return mRemoteManager.createMultiPartUploadHandle(targetUrl, headers, urlParams,
				formData, fsrc);
	}

	@Override
	public RequestHandle reserveRemotePicture(String url,
			Map<String, String> headers, Map<String, String> urlParams, String context)
			throws IllegalArgumentException, TommyRuntimeException {
		if (context == null)
			throw new IllegalArgumentException("The context is null.");

		// The download runs through RemoteManager; the post processor below turns the finished
		// download into a reservation under the given context.
		return mRemoteManager.createDownloadHandle(RequestMethod.GET, url, headers, urlParams,
				new RemoteReservationPostProcessor(context));
	}

	@Override
	public Collection<String> getReservationContexts() throws TommyException {
		return mReservationStorage.getReservationContexts();
	}

	/**
	 * A folder id is just the view name when id is null, because createId leaves a single part
	 * unencoded; otherwise the two parts are joined and hex-encoded.
	 */
	public static String createFolderId(FolderViewType view, String id)
			throws IllegalArgumentException {
		if (view == null)
			throw new IllegalArgumentException("The type is null.");

		return createId(view.name(), id);
	}

	/**
	 * The part order here, view, id, MIME type and size, is the order that getCheckedPictureFile
	 * reads back through parseId.
	 */
	public static String createPictureId(FolderViewType view, String id,
										 String mimeType, long size)
											throws IllegalArgumentException {
		if (view == null)
			throw new IllegalArgumentException("The type is null.");

		return createId(view.name(), id, mimeType, String.valueOf(size));
	}

	/**
	 * With more than one part, the parts are joined with "|" and the UTF bytes are hex-encoded;
	 * "DIRECTORY", "7", "image/png", "10" become the hex of "DIRECTORY|7|image/png|10". A null
	 * part throws, but only when there is more than one part.
	 */
	private static String createId(String... parts)
			throws IllegalArgumentException {
		// more than one part -> create hex encoded id
		if (parts.length == 1) {
			return parts[0];
		} else { 
			StringBuilder idBuilder = new StringBuilder();

			for (String part : parts) {
				if (part == null) {
					throw new IllegalArgumentException(
							"On part of the id is is null.");
				}

				if (idBuilder.length() > 0)
					idBuilder.append("|");

				idBuilder.append(part);
			}

			return ConversionUtils.encodeHex(idBuilder.toString().getBytes());
		}
	}

	/**
	 * Reverses createId for multi-part ids: hex-decodes, then splits on the literal pipe, since
	 * split takes a regex.
	 */
	public static String[] parseId(String id) {
 		return new String(ConversionUtils.decodeHex(id)).split("\\|");
	}

	@Override
	public String getImageMimeType(String path) {
		// Returns null when the file cannot be read or its header matches neither signature.
		File file = new File(path);
		int signatureId = -1;
		try (FileInputStream fin = new FileInputStream(file)) {
			signatureId =  getSignatureIdFromHeader(fin);
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Reading of file failed: " + path);
			}
		}

		String mimeType = null;

		if (signatureId >= 0) {
			switch (signatureId) {
				case SIGNATURE_ID_JPEG: {
					mimeType = "image/jpeg";
					break;
				}
				case SIGNATURE_ID_PNG: {
					mimeType = "image/png";
					break;
				}
			}
		}

		return mimeType;
	}

	/**
	 * Reads up to 8 header bytes; past end of stream, read() returns -1, so a short file cannot
	 * match a longer signature. The candidate is chosen by its first byte, and if two signatures
	 * shared one, the later index would win.
	 */
	private int getSignatureIdFromHeader(InputStream in) throws IOException {
		int[] headerBytes = new int[MAX_SIGNATURE_LENGTH];

		for (int i = 0; i < MAX_SIGNATURE_LENGTH; i++) {
			headerBytes[i] = in.read();
		}

		int firstByte = headerBytes[0];

		int signatureId = -1;
		for (int i = 0; i < SIGNATURES.length; i++) {
			if (firstByte == SIGNATURES[i][0]) {
				signatureId = i;
            }
        }

        if (signatureId >= 0) {
            boolean found = true;

            int[] signature = SIGNATURES[signatureId];
            int length = signature.length;

            // Only the first min(8, signature length) bytes are compared, so a JPEG needs 3
            // matching bytes and a PNG all 8.
            for (int i = 1; i < MAX_SIGNATURE_LENGTH && i < length; i++) {
                if (headerBytes[i] != signature[i]) {
                    found = false;
                    break;
                }
            }
            if (!found) {
                signatureId = -1;
            }
        }

		return signatureId;
	}

	/**
	 * Each pair of hex characters becomes one value from 0 to 255; "0A1B" gives [10, 27], and an
	 * odd trailing character is ignored.
	 */
	private static int[] hexStringToIntArray(String hex) {
		int length = hex.length() / 2;
		int[] result = new int[length];
		for (int i = 0; i < length; i++) {
			result[i] = Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
		}
		return result;
	}

	/**
	 * Static, so it keeps no reference to the service; it looks up ReservationStorage through
	 * Components when it runs.
	 */
	private static final class RemoteReservationPostProcessor implements PostProcessor {
		private static final long serialVersionUID = -5685414352384408999L;

		private final String mContext;

		RemoteReservationPostProcessor(String context) {
			mContext = context;
		}

		@Override
		public void runProcessor(RequestHandle rh, ProgressMonitor pm)
				throws TommyException {
			DownloadTarget dt =  rh.getDownloadTarget();

			String mimeType = dt.getMimeType();

			// A remote picture gets a fresh random id in the DIRECTORY view, carrying the
			// downloaded MIME type and size, so it decodes like any other picture id.
			String pictureId = createPictureId(FolderViewType.DIRECTORY,
					UUID.randomUUID().toString(), mimeType, dt.getSize());

			// reserve picture from temporary download
			try {
				try (InputStream is = dt.getInputStream()) {
					Components.getComponents().getInstance(ReservationStorage.class)
						.reservePicture(pictureId, is, mContext);
				}
			} catch (IOException e) {
				throw new TommyException(e.getMessage(), e);
			} finally {
				// The temporary download is deleted whether the reservation succeeds or fails.
				dt.delete();
			}

			// The new id is passed back to the caller through the progress monitor under the key
			// "pictureId".
			pm.putExtra("pictureId", pictureId);
		}
	}
}
