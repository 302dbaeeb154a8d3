package de.zalreno.android.cordova.plugin.text;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.InvalidParameterException;
import de.zalreno.android.cordova.plugin.MissingParameterException;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.text.FontManager;
import de.zalreno.android.tommy.text.RenderingResult;
import de.zalreno.android.tommy.text.TextService;
import de.zalreno.android.tommy.text.output.FontListOutputBuilder;
import de.zalreno.android.tommy.text.output.JsonFontListOutputBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * Rendering requests start work in TextService, and their results come back as messages to
 * handleMessage below.
 */
public class TextPlugin extends TommyCordovaPlugin implements Handler.Callback {
	private static final String TAG = "TextPlugin";

	@Inject
	private TextService mService;

	@Inject
	private FontManager mFontManager;

	/**
	 * Maps a rendering request key to a callback context. If a second rendering
	 * request with the same key occurs, it reuses the already running rendering
	 * request.
	 */
	private Map<String, Collection<CallbackContext>> mRenderingRequests;

	/**
	 * Maps a rendering request key to a rendering type. Same keys as
	 * {@link #mRenderingRequests}.
	 */
	private Map<String, Boolean> mRenderingTypes;

	/** Callback handler, which is given to the {@link TextService}. */
	private Handler mCallbackHandler;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		addUrlHandler(mService);
		addUrlHandler(mFontManager);

		// Handler(Callback) binds to the Looper of the thread running initialize, so handleMessage
		// runs on that thread.
		mCallbackHandler = new Handler(this);
		mRenderingRequests = new HashMap<String, Collection<CallbackContext>>();
		mRenderingTypes = new HashMap<String, Boolean>();
	}

	/** Cleans all cache folders of TextService. */
	@ActionHandler(value = "clearCache", async = true)
	public void performClearCache(final JSONArray paramsArray,
			final CallbackContext cbc) {
		// Both the production and the thumbnail caches are cleared before success is reported.
		mService.cleanProductionTexts();
		mService.cleanThumbnailTexts();
		cbc.success();
	}

	/**
	 * Renders an image for thumbnails.
	 * 
	 * <pre>
	 * Parameters:
	 * 0 : String
	 *   Text as JSON
	 * 1 : Float
	 *   Width of the image
	 * 2 : Float
	 *   Height of the image
	 * 3 : Integer
	 *   Target width of the image in pixels
	 * </pre>
	 * 
	 * <pre>
	 * Result:
	 *   String URL of the image
	 * </pre>
	 */
	@ActionHandler(value = "renderThumbnailImage", async = true)
	public void performRenderThumbnailImage(final JSONArray paramsArray,
			final CallbackContext cbc) throws MissingParameterException,
			InvalidParameterException {
		final String styledText = getParam(paramsArray, 0, "text");
		final float physicalWidth = getParam(paramsArray, 1, Float.class,
				"width").floatValue();
		final float physicalHeight = getParam(paramsArray, 2, Float.class,
				"height").floatValue();
		final int targetWidth = getParam(paramsArray, 3, Integer.class,
				"target width").intValue();

		// This lock is shared with handleMessage. Registering a caller and removing an entry
		// cannot interleave, so no caller is added to a list that was already answered.
		synchronized (mRenderingRequests) {
			// The key uses the derived dpi rather than targetWidth. Two requests that yield the
			// same dpi share one rendering.
			final float dpi = mService.computeDpi(physicalWidth, targetWidth);
			final String key = getRenderingRequestKey(styledText,
					physicalWidth, physicalHeight, dpi, false);

			Collection<CallbackContext> callbackContexts;
			if (mRenderingRequests.containsKey(key)) {
				callbackContexts = mRenderingRequests.get(key);
			} else {
				callbackContexts = new LinkedList<CallbackContext>();
				mRenderingRequests.put(key, callbackContexts);
			}

			callbackContexts.add(cbc);

			// Only the first caller for a key starts rendering. Later callers only wait in the
			// list and are answered by the same result.
			if (callbackContexts.size() == 1) {
				// The type is stored so that handleMessage knows whether to answer with a URL
				// (thumbnail) or a text ID (production).
				mRenderingTypes.put(key, Boolean.valueOf(false));
				mService.renderTextImage(styledText, physicalWidth,
						physicalHeight, dpi, false, mCallbackHandler);
			}
		}
	}

	/**
	 * Renders an image for the production.
	 * 
	 * @see #performRenderThumbnailImage(JSONArray, CallbackContext)
	 */
	@ActionHandler(value = "renderProductionImage", async = true)
	public void performRenderProductionImage(final JSONArray paramsArray,
			final CallbackContext cbc) throws MissingParameterException,
			InvalidParameterException {
		final String styledText = getParam(paramsArray, 0, "text");
		final float physicalWidth = getParam(paramsArray, 1, Float.class,
				"width").floatValue();
		final float physicalHeight = getParam(paramsArray, 2, Float.class,
				"height").floatValue();
		// The integer dpi is widened to float, so the key shows it as "300.0" for an input of 300.
		final float dpi = getParam(paramsArray, 3, Integer.class, "dpi")
				.intValue();

		synchronized (mRenderingRequests) {
			final String key = getRenderingRequestKey(styledText,
					physicalWidth, physicalHeight, dpi, true);

			Collection<CallbackContext> callbackContexts;
			if (mRenderingRequests.containsKey(key)) {
				callbackContexts = mRenderingRequests.get(key);
			} else {
				callbackContexts = new LinkedList<CallbackContext>();
				mRenderingRequests.put(key, callbackContexts);
			}

			callbackContexts.add(cbc);
			if (callbackContexts.size() == 1) {
				mRenderingTypes.put(key, Boolean.valueOf(true));
				// Production results are shared the same way as thumbnails, but under keys ending
				// in "true".
				mService.renderTextImage(styledText, physicalWidth,
						physicalHeight, dpi, true, mCallbackHandler);
			}
		}
	}

	/**
	 * Checks, if a styled text is cropped, if is rendered at the given
	 * dimensions.
	 * 
	 * <pre>
	 * Parameters:
	 * 0 : String
	 *   Text as JSON
	 * 1 : Float
	 *   Width of the image
	 * 2 : Float
	 *   Height of the image
	 * 3 : Integer
	 *   DPI of the image
	 * </pre>
	 * 
	 * <pre>
	 * Result:
	 * {
	 *   'cropped' : true|false
	 * }
	 * </pre>
	 */
	@ActionHandler(value = "isTextCropped", async = true)
	public void performIsTextCropped(final JSONArray paramsArray,
			final CallbackContext cbc) throws MissingParameterException,
			InvalidParameterException, TommyException {
		final String styledText = getParam(paramsArray, 0, "text");
		final float physicalWidth = getParam(paramsArray, 1, Float.class,
				"width").floatValue();
		final float physicalHeight = getParam(paramsArray, 2, Float.class,
				"height").floatValue();
		final int dpi = getParam(paramsArray, 3, Integer.class, "dpi")
				.intValue();

		// This call runs synchronously and is not shared between identical requests.
		final boolean cropped = mService.isTextCropped(styledText,
				physicalWidth, physicalHeight, dpi);

		sendSuccessCallback(cbc, "cropped", cropped);
	}

	/**
	 * Uploads a rendered text to a server.
	 * 
	 * <pre>
	 * Parameters:
	 * 0 : String
	 *   Text ID
	 * 1 : String
	 *   URL to upload to
	 * 2 : Object
	 *   Attributes, as JSON object
	 * 3 : Object
	 *   Parameters, as JSON object
	 * 4 : Object
	 *   Multipart parameters, as JSON object
	 * </pre>
	 * 
	 * <pre>
	 * Result:
	 * {
	 *   'id' : %id%
	 * }
	 * </pre>
	 */
	@ActionHandler(value = "upload", async = true)
	public void performUpload(final JSONArray paramsArray,
			final CallbackContext cbc) throws MissingParameterException,
			InvalidParameterException, TommyException {
		final String textId = getParam(paramsArray, 0, "text id");
		final String urlStr = getParam(paramsArray, 1, "URL");
		final Map<String, String> headers = getParamMap(paramsArray, 2, "attributes");
		final Map<String, String> parameters = getParamMap(paramsArray, 3, "parameters");
		final Map<String, String> uploadFiles = getParamMap(paramsArray, 4, "multipart parameters");
		// Only the ID of the created upload is returned to JavaScript.
		final String uploadId = mService.createUpload(textId, urlStr, headers, parameters, uploadFiles).getId();
		sendSuccessCallback(cbc, "id", uploadId);
	}

	/**
	 * Gets the list of fonts as JSON array.
	 */
	@ActionHandler(value = "fonts", async = true)
	public void performGetFonts(final JSONArray paramsArray,
			final CallbackContext cbc) throws TommyException {
		final FontListOutputBuilder<JSONArray> outputBuilder = new JsonFontListOutputBuilder();
		mFontManager.getFonts(outputBuilder);
		// The builder filled by getFonts produces the JSONArray sent as the result.
		cbc.success(outputBuilder.build());
	}

	/**
	 * Builds the key for a rendering request, which is used in
	 * {@link #mRenderingRequests}.
	 */
	private String getRenderingRequestKey(final String styledText,
			final float physicalWidth, final float physicalHeight,
			final float dpi, final boolean forProduction) {
		// Example: text "abc", 10.0 by 5.0 at 300 dpi for production gives
		// "abc#10.0#5.0#300.0#true". handleMessage rebuilds the key from the result's values, so
		// both sides must use the same fields in the same order.
		return styledText + "#" + physicalWidth + "#" + physicalHeight
				+ "#" + dpi + "#" + forProduction;
	}

	/** Handles the callbacks from the {@link TextService}. */
	@Override
	public boolean handleMessage(final Message msg) {
		synchronized (mRenderingRequests) {
			RenderingResult result;
			try {
				// If the message cannot be turned into a result, it is logged and consumed, and no
				// waiting caller is answered for it.
				result = mService.obtainRenderingResult(msg);
			} catch (final Exception e) {
				Log.e(TAG, e.getMessage(), e);
				Log.e(TAG, "Invalid message: " + msg);
				return true;
			}

			final String key = getRenderingRequestKey(result.getStyledText(),
					result.getWidth(), result.getHeight(), result.getDpi(),
					result.isProduction());

			// The entry is removed before answering, so an identical request arriving later starts
			// a fresh rendering.
			final Collection<CallbackContext> callbackContexts = mRenderingRequests
					.remove(key);
			final boolean forProduction = mRenderingTypes.remove(key)
					.booleanValue();

			try {
				// A failed rendering throws here, so every waiting caller receives the error
				// instead of a result.
				result.checkRenderingError();

				if (forProduction) {
					final String id = result.getTextId();
					for (final CallbackContext cbc : callbackContexts) {
						cbc.success(id);
					}
				} else {
					final String url = result.getUrl();
					for (final CallbackContext cbc : callbackContexts) {
						cbc.success(url);
					}
				}
			} catch (final Exception e) {
				final String msgStr = e.getMessage();
				final int errorCode;

				if (e instanceof TommyException) {
					errorCode = ((TommyException) e).getErrorCode();
				} else if (e instanceof TommyRuntimeException) {
					errorCode = ((TommyRuntimeException) e).getErrorCode();
				} else {
					// Exceptions other than the two Tommy types are reported with error code 1.
					errorCode = 1;
				}

				Log.e(TAG, msgStr, e);
				for (final CallbackContext cbc : callbackContexts) {
					sendErrorCallback(cbc, errorCode, msgStr, e);
				}
			}
		}
		// Returning true marks the message as handled by this callback.
		return true;
	}
}
