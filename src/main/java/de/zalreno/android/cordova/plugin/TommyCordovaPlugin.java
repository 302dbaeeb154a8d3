/*
 * Cordova plugin base that routes JavaScript calls to annotated methods found by reflection.
 * initialize scans the public methods once, filling the sync and async action maps and the
 * exception-handler map, and injects the executor, so it must run before execute. execute invokes
 * the matching handler directly or on the lazy pool. A throwing handler goes to the exception
 * handler registered for its exact class, or else becomes a JSON error {errorCode, message,
 * javaStack} sent through the callback. Registered URL dispatchers let requests for their schemes
 * through, remap them to cdvplugin URIs naming this plugin and serve them back as read streams.
 */
package de.zalreno.android.cordova.plugin;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.UrlDispatcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin base class to make plugin methods easier accessible. The basic idea is that
 * every plugin method is annotated by a {@link ActionHandler} so implementing the {@link
 * org.apache.cordova.CordovaPlugin#execute(String, org.json.JSONArray, org.apache.cordova.CallbackContext)}
 * is not necessary at all. Additionally, this class provides several helper methods to handler
 * for example cordova callbacks or to get native Java objects for JavaScript values.
 */
public class TommyCordovaPlugin extends CordovaPlugin {

    private static final String TAG = "TommyCordovaPlugin";

    /**
     * Sent when execute gets an action name with no registered handler; handler failures otherwise
     * default to code 1, and parameter errors use 10 or 11.
     */
    public static final int EC_UNKNOWN_METHOD = 5;

    /**
     * We use this {@linkplain Executor} to execute jobs that are run in a thread.
     */
    @Inject
    private LazyThreadPoolExecutor mExecutor;

    /**
     * Set in initialize from the application's debuggable flag; when true, error results carry the
     * Java stack trace.
     */
    private boolean mDebugMode = false;

    /**
     * This collection holds the action name = callback method pairs.
     */
    private final HashMap<String, Method> mSyncActionHandlers = new HashMap<String, Method>();

    /**
     * This collection holds the action name = callback method pairs. A method,
     * declared for an async action handler, is called in a thread.
     */
    private final HashMap<String, Method> mAsyncActionHandlers = new HashMap<String, Method>();

    /**
     * This collection holds the exception = callback method pairs.
     */
    private final HashMap<Class<? extends Throwable>, Method> mExceptionHandlers =
            new HashMap<Class<? extends Throwable>, Method>();
    
    /**
     * Maps a URL scheme to its dispatcher, and a second dispatcher for the same scheme replaces
     * the first. Lookups use the lowercased scheme, so only lowercase keys are ever matched.
     */
    private final HashMap<String, UrlDispatcher> mUrlHandlers =
            new HashMap<String, UrlDispatcher>();
    
    /**
     * Returns a thread pool to run jobs in a thread.
     * @return an {@link Executor} instance, executing the submitted jobs in a thread.
     */
    public final Executor getThreadPoolExecutor() {
        // Null until the injection in initialize fills the field.
        return mExecutor;
    }

    /**
     * Initializes the plugin and registers all existing action handler methods.
     *
     * @param cordova      interface for communication between this plugin and the underlying Cordova
     *                     runtime.
     * @param webView      the interface between the (native) shell and the WebView object of the
     *                     platform.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mDebugMode = (cordova.getActivity().getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Injection fills mExecutor, which async actions and runInThread depend on.
        Components.getComponents().inject(this);
        // getMethods yields only public methods, inherited ones included, so handlers must be
        // public and the inherited onIllegalArgumentException is registered for every subclass. An
        // invalid or duplicate declaration throws TommyRuntimeException and aborts initialization.
        for (Method m : getClass().getMethods()) {
            checkAndRegisterActionHandler(m);
            checkAndRegisterExceptionHandler(m);
        }
    }

    private void checkAndRegisterActionHandler(Method method) throws TommyRuntimeException {
        final ActionHandler annotation = method.getAnnotation(ActionHandler.class);
        if (annotation == null) {
            return;
        }

        String actionName = annotation.value();
        boolean async = annotation.async();
        // Checking both maps keeps one name from being registered once as sync and once as async,
        // since execute would always pick the async one.
        if (mSyncActionHandlers.containsKey(actionName) ||
                mAsyncActionHandlers.containsKey(actionName)) {
            throw new TommyRuntimeException(
                    "Duplicate action handler declaration: name=" + actionName);
        }
        final Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length != 2) {
            throw new TommyRuntimeException("Invalid number of parameters.");
        }
        if (!parameterTypes[0].equals(JSONArray.class)) {
            throw new TommyRuntimeException("Invalid type of first parameter: " +
                    parameterTypes[0] + "; expected=" + JSONArray.class);
        }
        if (parameterTypes[1] != CallbackContext.class) {
            throw new TommyRuntimeException("Invalid type of second parameter: " +
                    parameterTypes[1] + "; expected=" + CallbackContext.class);
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Found action handler: name=" + actionName + "; async=" + async);
        }
        // Lets the later reflective invoke skip access checks, e.g. for a public method declared
        // in a non-public subclass.
        method.setAccessible(true);
        if (async) {
            mAsyncActionHandlers.put(actionName, method);
        } else {
            mSyncActionHandlers.put(actionName, method);
        }
    }

    /**
     * Duplicate and parameter checks both finish before anything is stored, so a rejected method
     * registers none of its listed exception classes.
     */
    private void checkAndRegisterExceptionHandler(Method method) {
        final ExceptionHandler annotation = method.getAnnotation(ExceptionHandler.class);
        if (annotation == null) {
            return;
        }

        Class<? extends Throwable>[] exceptions = annotation.value();
        for (Class<? extends Throwable> exceptionClass: exceptions) {
            if (mExceptionHandlers.containsKey(exceptionClass)) {
                throw new TommyRuntimeException(
                        "Duplicate exception handler declaration: exception=" + exceptionClass);
            }
        }
        final Class<?>[] parameterTypes = method.getParameterTypes();
        Collection<Class<?>> parList = Arrays.asList(parameterTypes);
        // Zero parameters are accepted too; such a handler is then called with no arguments.
        if (parList.size() > 2) {
            throw new TommyRuntimeException("Invalid number of parameters.");
        }
        // Each parameter that is not CallbackContext must accept every listed exception, e.g. a
        // Throwable parameter fits any list, while an IOException parameter fails for
        // IllegalArgumentException.
        for (Class<?> param: parList) {
            if (param.equals(CallbackContext.class)) {
                continue;
            }
            for (Class<? extends Throwable> exceptionClass: exceptions) {
                if (!param.isAssignableFrom(exceptionClass)) {
                    throw new TommyRuntimeException("Invalid type of parameter: " +
                            param + "; expected=" + CallbackContext.class + " or must be castable to " + exceptionClass);
                }
            }
        }

        for (Class<? extends Throwable> exceptionClass: exceptions) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Found exception handler: exception=" + exceptionClass);
            }
            method.setAccessible(true);
            mExceptionHandlers.put(exceptionClass, method);
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callback)
            throws JSONException {
        // Async handlers are looked up first; execute returns before the handler has run on a pool
        // thread, so the handler must answer through the callback.
        Method method = mAsyncActionHandlers.get(action);
        if (method != null) {
            final Method m = method;
            runInThread(new Runnable() {
                @Override
                public void run() {
                    callAction(m, args, callback);
                }
            });
        } else {
            method = mSyncActionHandlers.get(action);
            if (method != null) {
                callAction(method, args, callback);
            } else {
                Log.e(TAG, "Unknown action call: name=" + action);
                sendErrorCallback(callback, EC_UNKNOWN_METHOD, "Unknown action: " + action);
            }
        }
        // True is returned even for unknown actions, because the failure has already been reported
        // through the error callback.
        return true;
    }

    /**
     * The handler runs with this plugin as receiver. A throw inside it arrives wrapped in
     * InvocationTargetException and is unwrapped for handleException; a failure of the call
     * itself, such as an access or argument error, is reported with code 1.
     */
    protected void callAction(Method method, JSONArray args, CallbackContext callback) {
        try {
            method.invoke(this, args, callback);
        } catch (InvocationTargetException e) {
            handleException(e.getCause(), callback);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            sendErrorCallback(callback, 1, e.getMessage(), e);
        }
    }

    protected void handleException(Throwable e, CallbackContext callback) {
        // The lookup uses the exact runtime class, so a subclass of a registered exception is not
        // matched and takes the default path.
        final Method m = mExceptionHandlers.get(e.getClass());
        if (m == null) {
            // Default path: the code comes from TommyException or TommyRuntimeException, e.g. a
            // MissingParameterException yields 10; any other throwable yields 1.
            int errorCode;
            Log.e(TAG, e.getMessage(), e);
            if (e instanceof TommyException) {
                errorCode = ((TommyException) e).getErrorCode();
            } else {
                if (e instanceof TommyRuntimeException) {
                    errorCode = ((TommyRuntimeException) e).getErrorCode();
                } else {
                    errorCode = 1;
                }
            }
            sendErrorCallback(callback, errorCode, e.getMessage(), e);
        } else {
            // Arguments are filled by parameter type in declaration order, e.g.
            // (IllegalArgumentException, CallbackContext) receives (e, callback).
            Class<?>[] parameterTypes = m.getParameterTypes();
            List<Object> callParList = new ArrayList<Object>(2);
            for (Class<?> p: parameterTypes) {
                if (p.equals(CallbackContext.class)) {
                    callParList.add(callback);                    
                } else {
                    callParList.add(e);
                }
            }
            try {
                m.invoke(this, callParList.toArray());
            } catch (Exception ex) {
                Log.e(TAG, "Error while calling exception handler", ex);
                Log.e(TAG, "Causing exception: " + e.getMessage(), e);
                sendErrorCallback(callback, 1,
                        e.getMessage(), e);
            }
        }
    }

    /**
     * Null runnables are ignored; others go to the lazy executor, which passes them to its pool
     * from a background handler thread.
     */
    protected void runInThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        mExecutor.execute(runnable);
    }

    /**
     * optString turns numbers and booleans into text, e.g. 5 becomes "5"; only a missing element
     * yields null and raises MissingParameterException with paramName as the message suffix.
     */
    protected final String getParam(JSONArray args, int index, String paramName)
            throws MissingParameterException {
        String param = args.optString(index, null);
        if (param == null) {
            throw new MissingParameterException(index, paramName);
        }
        return param;
    }

    /**
     * Converts the text through the type's public static valueOf(String), e.g. Integer.class with
     * "42" returns 42. An exception thrown by valueOf, such as NumberFormatException for "abc",
     * becomes InvalidParameterException; a type without such a method becomes
     * TommyRuntimeException.
     */
    protected final <T> T getParam(JSONArray args, int index, Class<T> type,
                                          String paramName) {
        String param = getParam(args, index, paramName);

        try {
            return (T) type.getMethod("valueOf", String.class).invoke(null, param);
        } catch (InvocationTargetException e) {
            throw new InvalidParameterException(index, paramName, e);
        } catch (Exception e) {
            throw new TommyRuntimeException("Invalid type for JavaScript parameter.", e);
        }
    }

    /**
     * Like getParam, but a missing element returns null instead of throwing.
     */
    protected final String getOptParam(JSONArray args, int index) {
        return args.optString(index, null);
    }

    protected final <T> T getOptParam(JSONArray args, int index, Class<T> type,
                                             String paramName) throws InvalidParameterException {
        String param = getOptParam(args, index);
        // A JSON null reaches here as the text "null", so it is treated like a missing element,
        // and [null] at index 0 returns null without calling valueOf.
        if (param == null || param.equals("null")) {
            return null;
        }

        try {
            return (T) type.getMethod("valueOf", String.class).invoke(null, param);
        } catch (InvocationTargetException e) {
            throw new InvalidParameterException(index, paramName, e);
        } catch (Exception e) {
            throw new TommyRuntimeException("Invalid type for JavaScript parameter.", e);
        }
    }

    /**
     * Keys keep the object's iteration order and every value becomes text via optString, e.g.
     * {"a":1} gives a -> "1". A missing element or one that is not an object raises
     * MissingParameterException.
     */
    protected final Map<String, String> getParamMap(JSONArray args, int index,
                                                    String paramName) throws MissingParameterException {
        JSONObject par = args.optJSONObject(index);
        if (par == null) {
            throw new MissingParameterException(index, paramName);
        }

        Map<String, String> map = new LinkedHashMap<String, String>();
        Iterator<String> it = par.keys();
        String key;
        while (it.hasNext()) {
            key = it.next();
            map.put(key, par.optString(key));
        }
        return map;
    }

    protected final JSONObject createErrorResult(int errorCode, String errorMessage) {
        return createErrorResult(errorCode, errorMessage, null);
    }

    /**
     * A null message becomes empty text, and javaStack is added only when a throwable is given and
     * the app is debuggable. A failure while filling the object is logged, and the partly filled
     * object is still returned.
     */
    protected final JSONObject createErrorResult(int errorCode, String errorMessage,
                                                 Throwable e) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorCode", errorCode);
            result.put("message", errorMessage == null ? "" : errorMessage);
            if (e != null && mDebugMode) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                result.put("javaStack", sw.toString());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error while creating JSON error response.", ex);
        }

        return result;
    }

    /**
     * Without results the callback succeeds with no payload. Otherwise results must alternate
     * String keys and values, e.g. ("id", 7, "name", "x") sends {"id":7,"name":"x"}, and a key
     * that is not a String fails the cast.
     */
    protected final void sendSuccessCallback(CallbackContext callback, Object... results) {
        if (results == null || results.length == 0) {
            callback.success();
            return;
        }
        JSONObject result = new JSONObject();
        for (int i = 0; i < results.length; ) {
            String key = (String) results[i++];
            try {
                result.put(key, results[i++]);
            } catch (JSONException e) {
                // only for valid keys, so no exception here
                throw new AssertionError(e);
            }
        }
        callback.success(result);
    }

    protected final void sendErrorCallback(CallbackContext callback, int errorCode,
                                           String errorMessage) {
        callback.error(createErrorResult(errorCode, errorMessage));
    }

    protected final void sendErrorCallback(CallbackContext callback, int errorCode,
                                           String errorMessage, Throwable e) {
        callback.error(createErrorResult(errorCode, errorMessage, e));
    }

    /**
     * Reports IllegalArgumentException with the invalid-parameter code 11 instead of the default
     * 1.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public void onIllegalArgumentException(IllegalArgumentException e,
                                           CallbackContext callbackContext) {
        LOG.e(TAG, e.getMessage(), e);
        sendErrorCallback(callbackContext, InvalidParameterException.ERROR_CODE, e.getMessage(), e);
    }
    
    /**
     * Registers the UrlDispatcher that should be handled by this plugin.
     * @param dispatcher  the dispatcher that handles the URL calls.
     */
    public void addUrlHandler(UrlDispatcher dispatcher) {
        if (dispatcher == null) {
            throw new IllegalArgumentException("The handler is null.");
        }
        // The key is the accepted schema exactly as returned; since lookups lowercase the URL
        // scheme, a key containing capitals is never matched.
        mUrlHandlers.put(dispatcher.getAcceptedSchema(), dispatcher);
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        String scheme;
        try {
            // A URL without a scheme makes getScheme return null, and the resulting exception is
            // caught and logged as an invalid URL; null is returned for every URL not claimed
            // here.
            scheme = Uri.parse(url).getScheme().toLowerCase();
            if (mUrlHandlers.containsKey(scheme)) {
                return true;
            }
        } catch (Exception e) {
            LOG.w(TAG, "Invalid url: " + url);
        }
        return null;
    }
    
    /**
     * Remaps the provided URI. The purpose of this method is to make this URI specific to the
     * plugin that has been enabled to hand this URI. Therefore, the URI will be transformed
     * that way that it addresses this plugin and hand over the original URI.
     * 
     * @param uri  the URI to change.
     * @return the changed URI that can be handled by this plugin.
     */
    @Override
    public Uri remapUri(Uri uri) {
        String scheme = uri.getScheme().toLowerCase();
        if (!mUrlHandlers.containsKey(scheme)) {
            return null;
        }
        
        // cdvplugin://serviceName/schema/handler-url
        return Uri.parse("cdvplugin://" + getServiceName() + "/" + scheme + "/" +
                uri.toString().substring(scheme.length() + 3));
    }

    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new MalformedURLException("Missing handler reference in URI: " + uri);
        }

        String schema = segments.get(0);
        UrlDispatcher dispatcher = mUrlHandlers.get(schema);
        if (dispatcher == null) {
            throw new MalformedURLException("Invalid handler reference in URI: " + uri);
        }

        String handlerUrl = uri.toString();
        handlerUrl = schema + "://" + handlerUrl.substring(
                handlerUrl.indexOf("/" + schema + "/") + schema.length() + 2);
        // Any exception from dispatchRequest or from the file's stream, MIME type or length
        // accessors is wrapped in an IOException with that exception as cause.
        try {
            LocalFile file = dispatcher.dispatchRequest(handlerUrl);
            return new CordovaResourceApi.OpenForReadResult(uri, file.getInputStream(), file.getMimeType(),
                    file.getLength(), null);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
