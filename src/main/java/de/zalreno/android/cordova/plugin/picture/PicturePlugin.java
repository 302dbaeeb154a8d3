/*
 * Gives JavaScript access to pictures through PictureService: JSON folder and picture lists,
 * scaled copies for display or upload, reservations per context, cache clearing and statistics,
 * and uploads. Scaling runs asynchronously. A scaling action files the caller's callback in
 * mScalingRequests under a key from createCallbackId and starts a job only for the first caller of
 * that key. PictureService later posts a message to mCallbackHandler, and handleMessage decodes
 * it, removes the key and answers the waiting callbacks. With keepPng, a PNG source skips scaling
 * and is answered at once.
 */
package de.zalreno.android.cordova.plugin.picture;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.InvalidParameterException;
import de.zalreno.android.cordova.plugin.MissingParameterException;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.picture.FolderViewType;
import de.zalreno.android.tommy.picture.PictureInfo;
import de.zalreno.android.tommy.picture.PictureService;
import de.zalreno.android.tommy.picture.ScalingResult;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.JsonFolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.JsonPictureListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picture access for JavaScript. Scaling jobs are shared by source, dimension and quality:
 * concurrent identical requests start one job, and every waiter gets the same result through
 * handleMessage.
 */
public class PicturePlugin extends TommyCordovaPlugin implements Handler.Callback {

	private static final String TAG = "PicturePlugin";

	/**
	 * Used in initialize, so injection must have happened before initialize runs.
	 */
	@Inject
	PictureService mPictureService;

	/**
	 * Passed to every scaling job; because its callback is this plugin, job results arrive in
	 * handleMessage on the looper of the thread that ran initialize.
	 */
	private Handler mCallbackHandler;

	/**
	 * Maps createCallbackId(source, dimension, high quality) to the callbacks waiting for that job.
	 * A present key means a job is running. It is guarded by synchronizing on the map itself.
	 */
	private Map<String, Collection<CallbackContext>> mScalingRequests;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		addUrlHandler(mPictureService);
		mCallbackHandler = new Handler(this);
		// Created here, so no scaling action may run before initialize.
		mScalingRequests = new HashMap<String, Collection<CallbackContext>>();
	}


	@ActionHandler(value = "folders", async = true)
	public void performGetFolders(JSONArray args, CallbackContext callbackContext) throws InvalidParameterException,
			TommyException {
		FolderViewType viewType = getOptParam(args, 0, FolderViewType.class, "folder view type");
		// Without a view type, folders are listed in the DIRECTORY view.
		if (viewType == null) {
			viewType = FolderViewType.DIRECTORY;
		}

		FolderListOutputBuilder<JSONArray> outputBuilder = new JsonFolderListOutputBuilder();
		mPictureService.getFolders(viewType, outputBuilder);

		callbackContext.success(outputBuilder.build());
	}


	@ActionHandler(value = "pictures", async = true)
	public void performGetPictures(JSONArray args, CallbackContext callbackContext) throws MissingParameterException,
			TommyException {
		String folderId = getParam(args, 0, "folder id");
		PictureListOutputBuilder<JSONArray> outputBuilder = new JsonPictureListOutputBuilder();
		mPictureService.getPictures(folderId, outputBuilder);
		callbackContext.success(outputBuilder.build());
	}


	@ActionHandler(value = "preparePicture", async = true)
	public void performPreparePicture(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String source = getParam(args, 0, "picture id");
		int dimension = getParam(args, 1, Integer.class, "dimension");
		// The dimension is normalized before the key is built, so requested sizes that normalize
		// to the same value share one job.
		dimension = mPictureService.getNormalizedDimension(dimension);
		boolean keepPng = getParam(args, 2, Boolean.class, "keep png");

		// With keepPng, a PNG source is answered with its own file and is not scaled; any other or
		// unknown mime type falls through to scaling.
		if (keepPng) {
			String filename = mPictureService.getCheckedPictureFile(source);
			String mimeType = mPictureService.getImageMimeType(filename);
			if (mimeType != null && mimeType.equals("image/png")) {
				sendSuccessCallback(callbackContext, "url", filename);
				return;
			}
		}

		synchronized (mScalingRequests) {
			// The key is built from source, normalized dimension and false, e.g. source "a" at 512
			// gives "#a#512#false".
			String key = createCallbackId(source, dimension, false);
			Collection<CallbackContext> callbackCollection;
			if (mScalingRequests.containsKey(key)) {
				callbackCollection = mScalingRequests.get(key);
			} else {
				callbackCollection = new LinkedList<CallbackContext>();
				mScalingRequests.put(key, callbackCollection);
			}
			callbackCollection.add(callbackContext);
			// A size of 1 means this caller created the entry, so only it starts the job and later
			// callers just join the list. Starting inside the lock keeps handleMessage, which
			// locks the same map, from removing the entry in between.
			if (callbackCollection.size() == 1) {
				mPictureService.scalePicture(source, dimension, mCallbackHandler);
			}
		}
	}


	@ActionHandler(value = "prepareForUpload", async = true)
	public void performPrepareForUpload(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String source = getParam(args, 0, "picture id");
		int maxDimension = getParam(args, 1, Integer.class, "dimension");
		boolean keepPng = getParam(args, 2, Boolean.class, "keep png");

		if (keepPng) {
			String filename = mPictureService.getCheckedPictureFile(source);
			String mimeType = mPictureService.getImageMimeType(filename);
			if (mimeType != null && mimeType.equals("image/png")) {
				sendSuccessCallback(callbackContext, "url", filename);
				return;
			}
		}

		synchronized (mScalingRequests) {
			// Uses the same map as preparePicture, but with the raw, unnormalized dimension and its
			// own quality, so an upload copy never waits for a thumbnail of that size.
			String key = createCallbackId(source, maxDimension, true);
			Collection<CallbackContext> callbackCollection;
			if (mScalingRequests.containsKey(key)) {
				callbackCollection = mScalingRequests.get(key);
			} else {
				callbackCollection = new LinkedList<CallbackContext>();
				mScalingRequests.put(key, callbackCollection);
			}
			callbackCollection.add(callbackContext);
			if (callbackCollection.size() == 1) {
				// Its result matches this entry in handleMessage only if it reports this source,
				// the raw maxDimension and high quality true.
				mPictureService.prepareForUpload(source, maxDimension, mCallbackHandler);
			}
		}
	}


	/**
	 * Prefixes each part with '#' and joins them in order, e.g. ("a", 512, true) gives
	 * "#a#512#true".
	 */
	private String createCallbackId(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object object : objects) {
			sb.append('#').append(object);
		}
		return sb.toString();
	}


	@Override
	public boolean handleMessage(Message msg) {
		synchronized (mScalingRequests) {
			ScalingResult result;
			try {
				// A message that cannot be decoded into a ScalingResult is logged and dropped, and
				// the map is left unchanged.
				result = mPictureService.obtainScalingResult(msg);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				Log.e(TAG, "Invalid message: " + msg);
				return true;
			}

			// The key is rebuilt from what the result reports, so it matches only when source,
			// dimension and quality equal the values used when the job was queued.
			String key = createCallbackId(result.getSource(), result.getDimension(), result.isHighQuality());
			// Removing the entry before replying means any request arriving after this point
			// starts a new job instead of joining the finished one.
			Collection<CallbackContext> callbackContexts = mScalingRequests.remove(key);

			try {
				result.checkScalingError();
				String filename = result.getUrl();

				for (CallbackContext callbackContext : callbackContexts) {
					// Upload jobs answer with a bare success, while display jobs send the url of
					// the scaled file.
					if (result.isHighQuality()) {
						sendSuccessCallback(callbackContext);
					} else {
						sendSuccessCallback(callbackContext, "url", filename);
					}
				}
			} catch (Exception e) {
				String message = e.getMessage();
				// The error code defaults to 1 unless the exception is a TommyException or
				// TommyRuntimeException carrying its own code; every waiter then gets the same
				// code, message and exception.
				int errorCode = 1;
				if (e instanceof TommyException) {
					errorCode = ((TommyException) e).getErrorCode();
				} else if (e instanceof TommyRuntimeException) {
					errorCode = ((TommyRuntimeException) e).getErrorCode();
				}

				Log.e(TAG, message, e);
				for (CallbackContext callbackContext : callbackContexts) {
					sendErrorCallback(callbackContext, errorCode, message, e);
				}
			}
			return true;
		}
	}


	@ActionHandler(value = "reservePicture", async = true)
	public void performReservePicture(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String source = getParam(args, 0, "picture id");
		String context = getParam(args, 1, "context");
		mPictureService.reservePicture(source, context);
		callbackContext.success();
	}


	@ActionHandler(value = "reserveRemotePicture", async = true)
	public void performReserveRemotePicture(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String url = getParam(args, 0, "URL");
		Map<String, String> headerAttributes = getParamMap(args, 1, "attributes");
		Map<String, String> downloadParams = getParamMap(args, 2, "parameters");
		String context = getParam(args, 3, "context");

		// Answers with the id of the object that the service returns for the reserved remote
		// picture.
		sendSuccessCallback(callbackContext, "id",
				mPictureService.reserveRemotePicture(url, headerAttributes, downloadParams, context).getId());
	}


	@ActionHandler(value = "releasePicture", async = true)
	public void performReleasePicture(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String source = getParam(args, 0, "picture id");
		String context = getParam(args, 1, "context");
		mPictureService.releasePicture(source, context);
		callbackContext.success();
	}


	@ActionHandler(value = "releasePictures", async = true)
	public void performReleasePictures(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String context = getParam(args, 0, "context");
		mPictureService.releasePictures(context);
		callbackContext.success();
	}


	@ActionHandler(value = "getReservedPictureIds", async = true)
	public void performGetReservedPictureIds(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String context = getParam(args, 0, "context");
		Collection<String> ids = mPictureService.getReservedPictureIds(context);
		// The reserved ids are sent as a JSON array of strings.
		callbackContext.success(new JSONArray(ids));
	}


	@ActionHandler(value = "getReservedPictureInfo", async = true)
	public void performGetReservedPictureInfo(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String context = getParam(args, 0, "context");
		Collection<PictureInfo> infos = mPictureService.getReservedPictureInfo(context);

		JSONArray jsonArray = new JSONArray();

		try {
			// Each info becomes an object with id and exists; a JSON failure is rethrown wrapped
			// in a TommyException.
			for (PictureInfo info : infos) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", info.getId());
				jsonObject.put("exists", info.isExists());
				jsonArray.put(jsonObject);
			}
		} catch (JSONException e) {
			throw new TommyException(e);
		}

		callbackContext.success(jsonArray);
	}
	
	@ActionHandler(value="getReservationContexts", async=true) 
	public void performGetReservationContexts(JSONArray args, CallbackContext callbackContext) throws TommyException { 
	    Collection<String> contexts = mPictureService.getReservationContexts();
	    JSONArray jsonArray = new JSONArray(contexts);
	    callbackContext.success(jsonArray);
    }

	@ActionHandler(value = "clearUploadCache", async = true)
	public void performUploadCacheCleansing(JSONArray args, CallbackContext callbackContext) {

		try {
			// Any failure is caught and sent to JavaScript as an error with the exception message
			// instead of propagating.
			mPictureService.clearUploadPictures();
			callbackContext.success();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			callbackContext.error(e.getMessage());
		}
	}


	@ActionHandler(value = "clearCache", async = true)
	public void performCacheCleansing(JSONArray args, CallbackContext callbackContext) {
		try {
			mPictureService.clearScaledPictures();
			callbackContext.success();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			callbackContext.error(e.getMessage());
		}
	}


	@ActionHandler(value = "cachedFiles", async = true)
	public void performCachedInfo(JSONArray args, CallbackContext callbackContext) {

		try {
			// Looks only at the direct entries of the thumbs folder in the external cache
			// directory; any failure, including listFiles returning null, is caught below and
			// reported as an error.
			File pictureCacheDir = new File(cordova.getActivity().getExternalCacheDir(), "thumbs");
			int fileCount = 0;
			long cacheSize = 0;
			// A missing thumbs folder is not an error, and count and size both stay 0.
			if (pictureCacheDir.isDirectory()) {
				File[] thumbs = pictureCacheDir.listFiles();
				fileCount = thumbs.length;
				for (File thumb : thumbs) {
					cacheSize += thumb.length();
				}
				// The byte total is integer-divided down to whole MiB: 3,500,000 bytes give 3, and
				// anything below 1,048,576 bytes gives 0.
				cacheSize /= 1024 * 1024;
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("count", fileCount);
			jsonObject.put("size", cacheSize);
			callbackContext.success(jsonObject);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			callbackContext.error(e.getMessage());
		}
	}


	@ActionHandler(value = "upload", async = true)
	public void performUpload(JSONArray args, CallbackContext callbackContext)
			throws MissingParameterException, InvalidParameterException, TommyException {
		String source = getParam(args, 0, "picture id");
		String url = getParam(args, 1, "URL");
		Map<String, String> headerAttributes = getParamMap(args, 2, "attributes");
		Map<String, String> urlParams = getParamMap(args, 3, "parameters");
		Map<String, String> postParams = getParamMap(args, 4, "multipart parameters");

		// Answers at once with the id of the upload the service creates from the source, target
		// URL, headers, URL parameters and multipart parameters.
		sendSuccessCallback(callbackContext, "id",
				mPictureService.createUpload(source, url, headerAttributes, urlParams, postParams).getId());
	}
}
