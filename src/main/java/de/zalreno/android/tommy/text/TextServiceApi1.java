package de.zalreno.android.tommy.text;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.EncryptionUtils;
import de.zalreno.android.commons.util.StreamUtils;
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
import de.zalreno.android.tommy.file.remote.FileSource;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The default implementation of the {@link TextService}.
 */
@Component(TextService.class)
@ApiVersion(1)
@Singleton
public class TextServiceApi1 implements TextService, ASyncProcessor {

    private static final String TAG = "TextService";
    private static final String KEY_STYLED_TEXT = "styledText";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_DPI = "dpi";
    private static final String KEY_PRODUCTION = "production";
    private static final String KEY_TEXT_ID = "textId";
    private static final String KEY_ERROR = "error";

    private final String mUrlSchema;
    private final TextRenderer mTextRenderer;
    private final WeakReference<Application> mApp;
    private final ASyncManager mASyncManager;
    private final MemoryCache mDefMemoryCache;
    private final FileCache mDefFileCache;
    private final MemoryCache mImgMemoryCache;
    private final FileCache mImgFileCache;
    private final RemoteManager mRemoteManager;
    private final FileService mFileService;
    private final HashMap<String, AtomicInteger> mProcessingTextsRefs;

    @Inject
    TextServiceApi1(Application app, Configuration config, ASyncManager asyncManager, TextRenderer textRenderer,
            RemoteManager remoteManager, FileService fileService, CacheService cacheService) {
        mApp = new WeakReference<Application>(app);
        mASyncManager = asyncManager;
        mTextRenderer = textRenderer;
        mRemoteManager = remoteManager;
        mFileService = fileService;
        mProcessingTextsRefs = new HashMap<String, AtomicInteger>();
        mUrlSchema = config.getString("pgx_TextApi_UrlSchema");
        // The configured size is divided by 100, so a setting of 15 is passed as 0.15.
        mDefMemoryCache = cacheService.obtainMemoryCache(config.getInt("pgx_TextApi_DefMemCacheSize") / 100f);
        mDefFileCache = cacheService.obtainFileCache("text-def", config.getInt("pgx_TextApi_DefFileCacheSize"));
        mImgMemoryCache = cacheService.obtainMemoryCache(config.getInt("pgx_TextApi_ImgMemCacheSize") / 100f);
        mImgFileCache = cacheService.obtainFileCache("text-img", config.getInt("pgx_TextApi_ImgFileCacheSize"));
        // Registered under TAG; createRenderingMessage obtains its messages with the same TAG.
        asyncManager.addProcessor(TAG, this);
    }

    @Override
    public void finalize() throws Throwable {
        mDefMemoryCache.close();
        mDefFileCache.close();
        mImgMemoryCache.close();
        mImgFileCache.close();
        super.finalize();
    }

    /**
     * The Application is held weakly, so this singleton does not keep it reachable; this throws
     * once it has been collected.
     */
    protected final Application getCheckedApplication() throws IllegalStateException  {
        Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return app;
    }

    @Override
    public void renderTextImage(String styledText, float width, float height, float dpi, boolean production, Handler callback) {

        // check arguments
        if (styledText == null) {
            throw new IllegalArgumentException("The text is null.");
        } else if (width <= 0f) {
            throw new IllegalArgumentException("The width is lower than 0.");
        } else if (height <= 0f) {
            throw new IllegalArgumentException("The height is lower than 0.");
        } else if (dpi <= 0f) {
            throw new IllegalArgumentException("The dpi is lower than 0.");
        } else if (callback == null) {
            throw new IllegalArgumentException("The callback is null.");
        }

        // check whether text has already been rendered
        String textId = createTextId(styledText, width, height, dpi, production);
        // Only the preview image cache is checked here. Production images are files in the
        // FileService and are checked in run().
        if (!mImgFileCache.find(textId).isEmpty()) {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Text image (textId: " + textId + ") already available. No text rendering needed.");
            }

            // prepare callback message
            Message message = createCallbackMessage(callback, styledText, width, height, dpi, production, textId, null);
            callback.sendMessage(message);
            return;
        }

        // render text image asynchronously
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Render text image (textId: " + textId + ") asynchronously");
        }
        ProcessMessage message = createRenderingMessage(styledText, width, height, dpi, production, textId, callback);
        mASyncManager.queue(message, ASyncManager.Priority.NORMAL);
    }


    /**
     * Re-renders an image from its stored definition and blocks the calling thread until done. It
     * queues with HIGH priority, while renderTextImage uses NORMAL. It throws when no definition
     * was stored for the id or when rendering reported an error.
     */
    private RenderingResult forceRenderTextImage(String textId) throws TommyException {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Render text image (textId: " + textId + ") synchronously");
        }

        // load text definition data
        Bundle textDef = loadTextDef(textId);
        String styledText = textDef.getString(KEY_STYLED_TEXT);
        float width = textDef.getFloat(KEY_WIDTH);
        float height = textDef.getFloat(KEY_HEIGHT);
        float dpi = textDef.getFloat(KEY_DPI);
        boolean production = textDef.getBoolean(KEY_PRODUCTION);

        // render text image in asynchronous thread
        Bundle receiver = createCallbackBundle(styledText, width, height, dpi, production, null, null);
        // The lock is taken before queueing. The worker needs this monitor to store the result and
        // call notify(), so it cannot deliver before this thread is waiting; wait() releases the
        // lock.
        synchronized (receiver) {

            // queue processing
            ProcessMessage message = createRenderingMessage(styledText, width, height, dpi, production, textId, receiver);
            mASyncManager.queue(message, ASyncManager.Priority.HIGH);

            // wait until processing is finished
            while (receiver.getString(KEY_TEXT_ID, null) == null && receiver.getSerializable(KEY_ERROR) == null) {
                try {
                    receiver.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error while waiting for synchronous text rendering.", e);
                }
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Synchronously text image rendering has finished: textId=" + textId);
            }

            // check for errors
            RenderingResult result = obtainRenderingResult(receiver);
            result.checkRenderingError();
            return result;
        }
    }


    /**
     * Definitions are stored as a map of strings, and numbers and the flag are parsed back here. A
     * missing or malformed value, or a failed read, surfaces as TommyException 300.
     */
    private Bundle loadTextDef(String textId) throws TommyException {

        // open the stream to the text definition data
        try (ObjectInputStream in = new ObjectInputStream(getTextDefData(textId))) {

            // read the text definition data
            @SuppressWarnings("unchecked")
            HashMap<String, String> data = (HashMap<String, String>)in.readObject();

            // create the bundle with all parameters
            Bundle textDef = new Bundle(10);
            textDef.putString(KEY_TEXT_ID, textId);
            textDef.putString(KEY_STYLED_TEXT, data.get(KEY_STYLED_TEXT));
            textDef.putFloat(KEY_WIDTH, Float.valueOf(data.get(KEY_WIDTH)));
            textDef.putFloat(KEY_HEIGHT, Float.valueOf(data.get(KEY_HEIGHT)));
            textDef.putFloat(KEY_DPI, Float.valueOf(data.get(KEY_DPI)));
            textDef.putBoolean(KEY_PRODUCTION, Boolean.valueOf(data.get(KEY_PRODUCTION)));
            return textDef;

        } catch (Exception e) {
            throw new TommyException(EC_TEXT_IMAGE_NOT_FOUND, "Error while reading text definition data: " + e.getMessage(), e);
        }
    }


    /**
     * Checks the memory cache first. On a file cache hit, the whole file is copied into memory and
     * cached there. A byte stream is returned, so the file stream can be closed here.
     */
    private InputStream getTextDefData(String textId) throws TommyException {

        // check whether the text definition is cached in memory
        synchronized (mDefMemoryCache) {
            byte[] data = mDefMemoryCache.get(textId);
            if (data != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Text definition data load from memory cache.");
                }
                return new ByteArrayInputStream(data);
            }
        }

        // try to load text definition data from cache file
        try (InputStream dataIn = mDefFileCache.get(textId)) {

            // check if text definition data has been found
            if (dataIn == null) {
                // This throw is caught below and rewrapped, so a miss reaches the caller as
                // TommyException 300.
                throw new TommyException(EC_TEXT_IMAGE_NOT_FOUND, "Text image definition not found in cache.");
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Text definition data load from file cache");
            }
            try (ByteArrayOutputStream dataOut = new ByteArrayOutputStream()) {
                StreamUtils.copy(dataIn, dataOut);
                byte[] data = dataOut.toByteArray();
                mDefMemoryCache.cache(textId, data);
                return new ByteArrayInputStream(data);
            }
        } catch (Exception e) {
            throw new TommyException(EC_TEXT_IMAGE_NOT_FOUND, "Text image definition could not be load.", e);
        }
    }


    /**
     * Failures are only logged. Rendering still goes ahead, but forceRenderTextImage may then find
     * no definition for this id.
     */
    private void storeTextDef(String textId, String styledText, float width, float height, float dpi, boolean production) {

        // convert the text parameters to a map
        HashMap<String, String> storage = new HashMap<String, String>();
        storage.put(KEY_TEXT_ID, textId);
        storage.put(KEY_STYLED_TEXT, styledText);
        storage.put(KEY_WIDTH, String.valueOf(width));
        storage.put(KEY_HEIGHT, String.valueOf(height));
        storage.put(KEY_DPI, String.valueOf(dpi));
        storage.put(KEY_PRODUCTION, String.valueOf(production));

        // store text definition in cache
        FileEntry entry = mDefFileCache.obtainFileEntry();
        try (ObjectOutputStream out = new ObjectOutputStream(entry.getOutputStream())) {
            out.writeObject(storage);
            mDefFileCache.cache(textId, entry);
        } catch (Exception e) {
            Log.w(TAG, "Error while storing text definition data.", e);
        }
    }


    /**
     * Creates a unique text identifier which is generated by an MD5-hash value of the concatenated
     * text parameters.
     * @param styledText The styled text.
     * @param width The width of the text in millimeter.
     * @param height The height of the text in millimeter.
     * @param dpi The used dpi level.
     * @param production True, if the text image should be generated for production.
     * @return The unique text identifier.
     */
    private String createTextId(String styledText, float width, float height, float dpi, boolean production) {
        return EncryptionUtils.getMd5Hex(styledText + "@" + width + "x" + height + "@" + dpi + "-" + production);
    }


    /**
     * Creates a callback message which informs an API client about the end of an asynchronous rendering
     * operation.
     * @param callback The physical callback handler of the request.
     * @param styledText The styled text.
     * @param width The width of the text in millimeter.
     * @param height The height of the text in millimeter.
     * @param dpi The dpi used for rendering.
     * @param production True, if the text was rendered for productions, otherwise false if it is rendered
     * for preview only.
     * @param textId The unique text identifier.
     * @param error A possible error,which has occurred while rendering the text. Null, if no error has
     * occurred.
     * @return The created message.
     */
    private Message createCallbackMessage(Handler callback, String styledText, float width, float height,
                                          float dpi, boolean production, String textId, TommyException error) {
        Message message = callback.obtainMessage();
        Bundle data = createCallbackBundle(styledText, width, height, dpi, production, textId, error);
        message.setData(data);
        return message;
    }


    /**
     * Without an error, KEY_TEXT_ID is put even when textId is null. forceRenderTextImage uses
     * that null as its "not finished" state.
     */
    private Bundle createCallbackBundle(String styledText, float width, float height, float dpi, boolean production, String textId, TommyException error) {

        Bundle receiver = new Bundle(10);
        receiver.putString(KEY_STYLED_TEXT, styledText);
        receiver.putFloat(KEY_WIDTH, width);
        receiver.putFloat(KEY_HEIGHT, height);
        receiver.putFloat(KEY_DPI, dpi);
        receiver.putBoolean(KEY_PRODUCTION, production);
        if (error == null) {
            receiver.putString(KEY_TEXT_ID, textId);
        } else {
            receiver.putSerializable(KEY_ERROR, error);
        }
        return receiver;
    }


    /**
     * Creates the {@link ProcessMessage} which can be queued to the asynchronous manager.
     * @param styledText The styled text which should be rendered.
     * @param width The width of the text in millimeter.
     * @param height The height of the text in millimeter.
     * @param dpi The dpi used for rendering.
     * @param production True, if the text should be rendered in production size, otherwise false if it is
     * rendered as a thumbnail.
     * @param textId The unique text identifier.
     * @param callback The callback handler or bundle which will be informed about the result of the operation.
     * @return The processable message.
     */
    private ProcessMessage createRenderingMessage(String styledText, float width, float height, float dpi,
                                                  boolean production, String textId, Object callback) {
        ProcessMessage message = mASyncManager.obtainMessage(TAG);
        Bundle data = new Bundle(10);
        message.setBundle(data);
        data.putString(KEY_STYLED_TEXT, styledText);
        data.putFloat(KEY_WIDTH, width);
        data.putFloat(KEY_HEIGHT, height);
        data.putFloat(KEY_DPI, dpi);
        data.putBoolean(KEY_PRODUCTION, production);
        data.putString(KEY_TEXT_ID, textId);
        // The callback is either a Handler for asynchronous requests or a Bundle for synchronous
        // ones; run() dispatches on its type.
        message.setData(callback);
        return message;
    }


    @Override
    public RenderingResult obtainRenderingResult(Message callbackMessage) throws IllegalArgumentException {

        // check arguments
        if (callbackMessage == null) {
            throw new IllegalArgumentException("The message is null.");
        }
        return obtainRenderingResult(callbackMessage.getData());
    }


    private RenderingResult obtainRenderingResult(Bundle data) {

        // extract data
        try {
            String callbackStyledText = data.getString(KEY_STYLED_TEXT);
            float callbackWidth = data.getFloat(KEY_WIDTH);
            float callbackHeight = data.getFloat(KEY_HEIGHT);
            float callbackDpi = data.getFloat(KEY_DPI);
            boolean callbackProduction = data.getBoolean(KEY_PRODUCTION);
            String callbackTextId = data.getString(KEY_TEXT_ID, null);
            // A value under KEY_ERROR that is not a TommyException fails this cast and is reported
            // as IllegalArgumentException.
            TommyException error = (TommyException)data.getSerializable(KEY_ERROR);
            return createRenderingResult(callbackStyledText, callbackWidth, callbackHeight, callbackDpi, callbackProduction, callbackTextId, error);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid scaling message.", e);
        }
    }


    private RenderingResult createRenderingResult(String styledText, float width, float height, float dpi, boolean production,
                                                  String textId, TommyException error) {
        String localPath = null;
        if (textId != null) {
            localPath = mUrlSchema + "://" + textId;
        }
        return new RenderingResult(styledText, width, height, dpi, production, textId, localPath, error);
    }


    @Override
    public LocalFile getRenderedText(String textUrl) throws IllegalArgumentException, TommyException, IOException {

        // check arguments
        if (textUrl == null) {
            throw new IllegalArgumentException("The URI is null.");
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Text image is requested: " + textUrl);
            }
        }

        // make sure to use a local path identifier
        String textId = textUrl;
        if (textId.startsWith(mUrlSchema + "://")) {
            textId = textId.substring(mUrlSchema.length() + 3);
            int index = textId.indexOf('?');
            if (index > -1) {
                textId = textId.substring(0, index);
            }
        }

        // check if text image is cached in memory
        synchronized (mImgMemoryCache) {
            // Cached bytes are served as PNG without touching the file cache.
            byte[] data = mImgMemoryCache.get(textId);
            if (data != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Load text image from memory cache");
                }

                // create typesafe response
                return new LocalFile(new ByteArrayInputStream(data), "image/png", data.length);
            }
        }

        // try to load text image from cache file
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Load text image from file cache");
        }
        InputStream imgIn = mImgFileCache.get(textId);

        // check if the text image could be loaded from the file cache.
        if (imgIn == null) {
            Log.d(TAG, "Text image not found in file cache");

            // implicitly render text because text image is not available.
            forceRenderTextImage(textId).checkRenderingError();

            // try again to load the text image; a production image is kept as its file
            imgIn = mImgFileCache.get(textId);
            if (imgIn == null) {
                imgIn = mFileService.read(getProductionTextFilename(textId)).getInputStream();
            }
        }

        // convert to data array
        try (ByteArrayOutputStream dataOut = new ByteArrayOutputStream()) {
            StreamUtils.copy(imgIn, dataOut);
            byte[] data = dataOut.toByteArray();
            mImgMemoryCache.cache(textId, data);

            // create typesafe response
            return new LocalFile(new ByteArrayInputStream(data), "image/png", data.length);
        } finally {
            imgIn.close();
        }
    }


    @Override
    public void run(ProcessMessage task) {

        boolean production;
        String styledText;
        float width;
        float height;
        float dpi;
        String textId;
        TommyException error;

        // extract task parameters
        Bundle data = task.getBundle();
        styledText = data.getString(KEY_STYLED_TEXT);
        width = data.getFloat(KEY_WIDTH);
        height = data.getFloat(KEY_HEIGHT);
        dpi = data.getFloat(KEY_DPI);
        production = data.getBoolean(KEY_PRODUCTION);
        textId = data.getString(KEY_TEXT_ID);

        // wait for any concurrent text rendering operation
        try {
            waitForConcurrentRendering(textId);
            error = null;
        } catch (InterruptedException e) {
            error = new TommyException(e);
        }

        // only proceed rendering, if no error occurred while waiting for a concurrent rendering
        // operation.
        if (error == null) {
            try {

                // create file stream to production images
                if (production) {

                    // check if production text file has already been created
                    String destFilename = getProductionTextFilename(textId);
                    // A null from isFile means no file yet; an existing production file is never
                    // re-rendered for the same textId.
                    if (mFileService.isFile(destFilename) == null) {

                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Render text image: textId=" + textId);
                        }

                        // cache text definition data
                        storeTextDef(textId, styledText, width, height, dpi, production);

                        // render text image into production file
                        try (OutputStream out = mFileService.write(destFilename, FileStorageType.UNPROTECTED)) {
                            mTextRenderer.renderText(styledText, width, height, dpi, false, out);
                        }
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Rendered production text (textId: " + textId + ") saved to file: " + destFilename);
                        }
                    } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Text image (textId: " + textId + ") already available. No text rendering needed.");
                    }
                }

                // create stream to cache output
                else {

                    // check whether text has already been rendered
                    if (mImgFileCache.find(textId).isEmpty()) {

                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Render text image: textId=" + textId);
                        }

                        // cache text definition data
                        storeTextDef(textId, styledText, width, height, dpi, production);

                        // render text image into cache
                        FileEntry entry = mImgFileCache.obtainFileEntry();
                        try (OutputStream out = entry.getOutputStream()) {
                            mTextRenderer.renderText(styledText, width, height, dpi, true, out);
                        }

                        // store rendered text image in cache
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Caching rendered text: textId=" + textId);
                        }
                        // The entry is cached only after the rendered data has been written and
                        // its stream closed.
                        mImgFileCache.cache(textId, entry);

                    } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Text image (textId: " + textId + ") already available. No text rendering needed.");
                    }
                }
            } catch (IOException e) {
                error = new TommyException(e);
            } catch (TommyException e) {
                error = e;
            } finally {
                // Runs on success and on error, so threads waiting on the same textId are released
                // either way.
                notifyRenderingFinished(textId);
            }
        }

        // inform callback about the end of the rendering operation
        Object callback = task.getData();
        if (callback instanceof Handler) {
            Handler callbackHandler = (Handler)callback;
            callbackHandler.sendMessage(createCallbackMessage(callbackHandler, styledText, width, height, dpi, production, textId, error));
        } else {
            // For a synchronous caller, the result is written under the receiver's monitor that
            // forceRenderTextImage waits on, and notify() then wakes it.
            Bundle receiver = (Bundle)callback;
            synchronized (receiver) {
                if (error == null) {
                    receiver.putString(KEY_TEXT_ID, textId);
                } else {
                    receiver.putSerializable(KEY_ERROR, error);
                }
                receiver.notify();
            }
        }
    }



    /**
     * Reference-counting gate per textId. The first caller registers a count of 1 and renders at
     * once. Later callers for the same id increment the count and block until the current renderer
     * finishes. Each return from here is paired with one notifyRenderingFinished call, made in the
     * finally block of run().
     */
    private void waitForConcurrentRendering(String textId) throws InterruptedException {

        boolean debug = Log.isLoggable(TAG, Log.DEBUG);
        AtomicInteger refCount;

        synchronized (mProcessingTextsRefs) {

            // no other thread wait for the same rendering operation.
            if (!mProcessingTextsRefs.containsKey(textId)) {
                mProcessingTextsRefs.put(textId, new AtomicInteger(1));
                return;
            } else {
                refCount = mProcessingTextsRefs.get(textId);
            }
        }

        // The count is fetched under the map lock but incremented under its own monitor.
        // notifyRenderingFinished holds that same monitor while decrementing, so a decrement
        // cannot slip between this increment and the wait. A count that fell to 0 after it was
        // fetched was dropped by the renderer: start over.
        synchronized (refCount) {

            if (refCount.get() == 0) {
                waitForConcurrentRendering(textId);
                return;
            }

            // increment ref count
            refCount.incrementAndGet();

            // wait for notification
            if (debug) {
                Log.d(TAG, "Waiting for concurrent rendering operation: refCount=" + refCount.get());
            }
            refCount.wait();
        }
    }


    /**
     * Releases one holder of the textId gate. With three concurrent runs A, B and C for one id, A
     * puts 1, then B makes it 2 and C makes it 3 while both wait. A finishes, 3 becomes 2 and
     * notifyAll wakes B and C. They decrement to 1 and then 0, and the last one removes the entry,
     * so the next request for that id starts a fresh gate.
     */
    private void notifyRenderingFinished(String textId) {

        boolean debug = Log.isLoggable(TAG, Log.DEBUG);
        AtomicInteger refCount;

        synchronized (mProcessingTextsRefs) {
            refCount = mProcessingTextsRefs.get(textId);
        }

        synchronized (refCount) {

            // no more thread waiting
            if (refCount.decrementAndGet() == 0) {

                if (debug) {
                    Log.d(TAG, "No further threads waiting for rendering operation");
                }

                // remove reference
                synchronized (mProcessingTextsRefs) {
                    mProcessingTextsRefs.remove(textId);
                }
            } else {
                if (debug) {
                    Log.d(TAG, "Notify waiting threads about rendering result");
                }
                // Woken threads continue in run() and check the file or cache before rendering, so
                // an image finished by the first thread is not rendered again.
                refCount.notifyAll();
            }
        }
    }


    @Override
    public boolean isTextCropped(String styledText, float width, float height, float dpi)
            throws IllegalArgumentException, TommyException {
        return mTextRenderer.isTextCropped(styledText, width, height, dpi);
    }

    @Override
    public String getAcceptedSchema() {
        return mUrlSchema;
    }

    @Override
    public LocalFile dispatchRequest(String url) throws IllegalArgumentException, IOException, TommyException {

        // Only URLs with this service's schema are accepted here, unlike getRenderedText, which
        // also takes a bare id.
        if (url == null) {
            throw new IllegalArgumentException("The URL is null.");
        } else if (!url.startsWith(mUrlSchema + "://")) {
            throw new IllegalArgumentException("The URL cannot be handled by the text service.");
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Dispatching text file URL: " + url);
        }

        return getRenderedText(url);
    }


    @Override
    public void cleanThumbnailTexts() {
        // Clears the same definition and image caches as cleanProductionTexts. Files under
        // production-text-images are not removed by either method.
        mDefFileCache.clear();
        mDefMemoryCache.clear();
        mImgFileCache.clear();
        mImgMemoryCache.clear();
    }


    @Override
    public void cleanProductionTexts() {
        mDefFileCache.clear();
        mDefMemoryCache.clear();
        mImgFileCache.clear();
        mImgMemoryCache.clear();
    }


    @Override
    public RequestHandle createUpload(String textId, String url, Map<String, String> headers, Map<String, String> params,
                                      Map<String, String> files) throws IllegalArgumentException, TommyRuntimeException, TommyException {

        try {
            // The filename is treated as a textId and mapped to its production image file.
            File uploadFile = new File(mFileService.getAbsolutePath(getProductionTextFilename(textId)));
            return mRemoteManager.createMultiPartUploadHandle(url, headers, params, files, new FileSource(uploadFile,"image/png"));
        } catch (FileNotFoundException e) {
            throw new TommyException("Text image has not been created yet.", e);
        }
    }

    private String getProductionTextFilename(String textId) {
        return "production-text-images/" + textId + ".png";
    }

    @Override
    public float computeDpi(float sizeMillimeters, int pixels) {
        // 0.03937008 is 1/25.4, inches per millimetre. 1000 pixels across 100 mm give 10 pixels
        // per mm, which is 254 dpi. A size of 0 yields infinity, since the division is in float.
        return (pixels / sizeMillimeters) / 0.03937008f;
    }

}
