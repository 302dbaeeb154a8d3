/*
 * Drives the app under Robolectric as a device and its page would. The constructor sets package
 * and storage facts, can grant the storage permissions, brings MainActivity up to visible, answers
 * any permission request and reports the first page load to Cordova's web view client. Plugin
 * calls go through start, which registers a Call whose Recorder queues each PluginResult. step
 * moves the main looper's clock 10 ms, reports new page and browser loads and polls the open
 * calls, dropping finished ones. await, sleep and call loop over step, so listeners hear of queued
 * results only when start, step or await polls. state and screen read back what shows.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part for the app under Robolectric: grants the storage permissions, starts
 * MainActivity and does what the page and the web view do (plugin calls through Cordova's plugin
 * manager, URL loads through Cordova's web view client), then shows what a person would see.
 */
public class AppHost {

    /** One plugin result, as the page's callback gets it. */
    public static final class Result {
        /**
         * True only for status OK, so any other status counts as an error here.
         */
        public final boolean ok;
        /**
         * Set while the plugin keeps the callback open; Call.done takes the first result without
         * it as the last one.
         */
        public final boolean keep;
        public final String message;

        Result(PluginResult r) {
            // PluginResult gives its status as an int, which is compared with the enum's ordinal.
            ok = r.getStatus() == PluginResult.Status.OK.ordinal();
            keep = r.getKeepCallback();
            message = r.getMessage();
        }

        @Override
        public String toString() {
            // For example, an OK result kept open with message {"a":1} prints as OK (keep)
            // {"a":1}.
            return (ok ? "OK" : "ERROR") + (keep ? " (keep)" : "") + " " + message;
        }
    }

    /** What the web view gets for a URL. */
    public static final class Page {
        /**
         * 200 or 404 when Cordova's client served the URL, otherwise the HTTP status of the
         * network response.
         */
        public final int status;
        public final String mimeType;
        /**
         * Empty when there was no stream to read.
         */
        public final byte[] body;

        Page(int status, String mimeType, byte[] body) {
            this.status = status;
            this.mimeType = mimeType;
            this.body = body;
        }
    }

    /**
     * Takes the plugin's results in place of the page's callback and queues them in arrival order;
     * the blocking queue lets a plugin thread add results while Call.poll drains them on the test
     * thread.
     */
    private static final class Recorder extends CallbackContext {
        final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Recorder(String id, CordovaWebView webView) {
            super(id, webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }
    }

    private final ActivityController<MainActivity> mController;
    /**
     * Shared counter that gives each Recorder its own callback id: a first call to Settings gets
     * Settings1, and a Tommy call after it gets Tommy2.
     */
    private int mCallbackId;

    public AppHost(boolean grant) {
        // Runs before the activity is built, so the package times and storage stats are already
        // set when the app starts.
        installDevice();
        // With grant false, a permission request is later answered as denied, since
        // answerPermissionRequest reports the actual grant state.
        if (grant) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Takes the activity through create, start, resume and visible, so its window is attached
        // and its views can be drawn.
        mController = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        // Runs what the lifecycle steps posted before the permission request and the page load are
        // checked.
        idle();
        answerPermissionRequest();
        loadPage();
    }

    /**
     * What a device has beside the app: the install time of the package (the first start of a
     * run), the app's external dirs on the primary volume, and that volume's size and free space,
     * taken from this machine.
     */
    private static void installDevice() {
        // The shadow's own PackageInfo is changed in place, so the package manager reports these
        // times later.
        final PackageInfo installed = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        // Only a zero install time is filled in; both times then get the current clock.
        if (installed.firstInstallTime == 0) {
            installed.firstInstallTime = installed.lastUpdateTime = System.currentTimeMillis();
        }
        final File volume = Environment.getExternalStorageDirectory();
        // The public external storage dir points at the same volume as the primary one.
        ShadowEnvironment.setExternalStoragePublicDirectory(volume.toPath());
        try {
            // Stats are registered under the canonical path, in blocks, from this machine's total,
            // free and usable space.
            ShadowStatFs.registerStats(volume.getCanonicalPath(), blocks(volume.getTotalSpace()),
                    blocks(volume.getFreeSpace()), blocks(volume.getUsableSpace()));
        } catch (IOException e) {
            // Wrapped unchecked because this static setup declares no checked exception.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Converts bytes to ShadowStatFs blocks, capped at Integer.MAX_VALUE because the stats take
     * ints; with a block size of 4096, 10 GiB gives 2621440 blocks.
     */
    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** The device answers a pending permission request as the permissions stand. */
    public void answerPermissionRequest() {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // Nothing happens when the activity has asked for no permission.
        if (request != null) {
            final int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // Each answer is the current grant state, so it follows what the constructor
                // granted.
                results[i] = activity().checkSelfPermission(request.requestedPermissions[i]);
            }
            // Delivered straight to the activity, then idle runs what the handler posted.
            activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            idle();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public MainActivity activity() {
        return mController.get();
    }

    public ActivityController<MainActivity> controller() {
        return mController;
    }

    public CordovaWebView webView() {
        try {
            // Reads CordovaActivity's private appView field by reflection; a missing or unreadable
            // field fails the test with an AssertionError.
            java.lang.reflect.Field f = CordovaActivity.class.getDeclaredField("appView");
            f.setAccessible(true);
            return (CordovaWebView) f.get(activity());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        // Runs only tasks already due; delayed ones wait until step moves the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets 10 ms pass on the main thread's clock, running what falls due. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        loadPage();
        loadBrowserPage();
        // Iterates over a copy so finished calls can be removed from mCalls during the loop.
        for (Call call : new ArrayList<>(mCalls)) {
            call.poll();
            if (call.done()) {
                mCalls.remove(call);
            }
        }
    }

    /**
     * The page URL last reported, so each new URL is reported once.
     */
    private String mPageUrl;

    /** The web view tells Cordova's client that the page it was asked for has started and finished loading. */
    private void loadPage() {
        // webView() can be null before Cordova has set it up; then nothing is reported.
        final WebView view = webView() == null ? null : (WebView) webView().getView();
        final String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
        if (url != null && !url.equals(mPageUrl)) {
            mPageUrl = url;
            // Started and finished are sent back to back with nothing fetched.
            shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
            idle();
        }
    }

    /** The in-app browser's web view, if one is open over the page. */
    public WebView browser() {
        final android.widget.FrameLayout root = activity().getRootView();
        for (int i = 0; i < root.getChildCount(); i++) {
            // Looks one level into each child group of the root other than the one with id 100,
            // which state reports as the page, and returns the first WebView found.
            if (root.getChildAt(i) instanceof android.view.ViewGroup && root.getChildAt(i).getId() != 100) {
                final android.view.ViewGroup group = (android.view.ViewGroup) root.getChildAt(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    if (group.getChildAt(j) instanceof WebView) {
                        return (WebView) group.getChildAt(j);
                    }
                }
            }
        }
        return null;
    }

    private String mBrowserUrl;

    /** The device loads what the in-app browser asks for: a failed load reaches its client as an error. */
    private void loadBrowserPage() {
        final WebView view = browser();
        final String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
        // A closed browser sets mBrowserUrl to null, so a new browser opening the same URL is
        // checked again.
        if (url == null || url.equals(mBrowserUrl)) {
            mBrowserUrl = url;
            return;
        }
        mBrowserUrl = url;
        try {
            // Only checks that the URL can be reached: the response code is read and nothing is
            // loaded into the web view.
            final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(2000);
            con.getResponseCode();
            con.disconnect();
        } catch (IOException e) {
            // Maps the exception to WebViewClient codes: unknown host, refused connection,
            // anything else unknown. An HTTP error status throws nothing here, so a 404 reaches no
            // error callback.
            final int code = e instanceof java.net.UnknownHostException ? android.webkit.WebViewClient.ERROR_HOST_LOOKUP
                    : e instanceof java.net.ConnectException ? android.webkit.WebViewClient.ERROR_CONNECT
                    : android.webkit.WebViewClient.ERROR_UNKNOWN;
            shadowOf(view).getWebViewClient().onReceivedError(view, code, e.toString(), url);
            idle();
        }
    }

    /** A navigation in the in-app browser: its client decides, else the browser loads the URL. */
    public boolean navigate(String url) {
        final WebView view = browser();
        if (view == null) {
            return false;
        }
        // A client returning true has taken the URL itself, so the browser loads nothing.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        idle();
        return true;
    }

    /** Keeps the app running for the given time. */
    public void sleep(long millis) throws InterruptedException {
        // Each 10 ms of clock time also waits 10 ms of real time; 4100 ms makes 410 steps.
        for (long passed = 0; passed < millis; passed += 10) {
            step();
            Thread.sleep(10);
        }
    }

    /** A call whose results come to the page's callback: the list grows until the last one. */
    public static final class Call {
        public final List<Result> results = new ArrayList<>();
        private final Recorder mRecorder;
        private final java.util.function.Consumer<Result> mListener;

        Call(Recorder recorder, java.util.function.Consumer<Result> listener) {
            mRecorder = recorder;
            mListener = listener;
        }

        public boolean done() {
            // A call with no results isn't done; it is done once the last result has keep false.
            return !results.isEmpty() && !results.get(results.size() - 1).keep;
        }

        /** Hands on what has come in. */
        void poll() {
            // Stops at the first final result and leaves any later queue entries unread.
            for (PluginResult r; !done() && (r = mRecorder.results.poll()) != null; ) {
                // A NO_RESULT with keep set only holds the callback open, so it never becomes a
                // Result.
                if (r.getStatus() == PluginResult.Status.NO_RESULT.ordinal() && r.getKeepCallback()) {
                    continue;
                }
                final Result result = new Result(r);
                results.add(result);
                if (mListener != null) {
                    mListener.accept(result);
                }
            }
        }
    }

    private final List<Call> mCalls = new ArrayList<>();

    /**
     * Calls a plugin action as the page does; the listener gets each result as it comes in, while
     * the host runs.
     */
    public Call start(String service, String action, String jsonArgs,
                      java.util.function.Consumer<Result> listener) throws Exception {
        final Recorder recorder = new Recorder(service + (++mCallbackId), webView());
        final CordovaPlugin plugin = webView().getPluginManager().getPlugin(service);
        if (plugin == null) {
            throw new IllegalArgumentException("No such service: " + service);
        }
        final Call call = new Call(recorder, listener);
        // Registered before execute, so step polls it even when the plugin answers later from
        // another thread.
        mCalls.add(call);
        plugin.execute(action, jsonArgs, recorder);
        // Picks up results the plugin sent before execute returned.
        call.poll();
        return call;
    }

    /** Runs the host until the call has its last result, or the time runs out (false). */
    public boolean await(Call call, long timeoutMs) throws InterruptedException {
        // The timeout counts clock time in 10 ms steps while each step sleeps 5 ms of real time;
        // 60000 ms means up to 6000 steps.
        for (long passed = 0; passed < timeoutMs && !call.done(); passed += 10) {
            step();
            Thread.sleep(5);
            call.poll();
        }
        return call.done();
    }

    /** The last result of a call, null when none came in time. */
    public Result call(String service, String action, String jsonArgs) throws Exception {
        final Call call = start(service, action, jsonArgs, null);
        // A timeout gives null, not a partial result.
        return await(call, 60000) ? call.results.get(call.results.size() - 1) : null;
    }

    /** Loads a URL as the web view does: Cordova's client first, else over the network. */
    public Page open(String url) throws IOException {
        final WebView view = (WebView) webView().getView();
        final WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
        // The response's own status isn't read: data means 200, no data 404.
        if (response != null) {
            final InputStream in = response.getData();
            return new Page(in == null ? 404 : 200, response.getMimeType(), in == null ? new byte[0] : readAll(in));
        }
        final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            final int status = con.getResponseCode();
            // Statuses from 400 up read the error stream, which can be null; no stream gives an
            // empty body.
            final InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            return new Page(status, con.getContentType(), in == null ? new byte[0] : readAll(in));
        } finally {
            con.disconnect();
        }
    }

    /** Presses and releases the back key. */
    public void back() {
        final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        final KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // If onKeyDown doesn't consume the event, onKeyUp isn't sent; if either returns false,
        // onBackPressed runs.
        if (!activity().onKeyDown(KeyEvent.KEYCODE_BACK, down) || !activity().onKeyUp(KeyEvent.KEYCODE_BACK, up)) {
            activity().onBackPressed();
        }
        idle();
    }

    /** What shows outside the page, a line each. */
    public List<String> state() {
        idle();
        final List<String> lines = new ArrayList<>();
        // Only the latest alert dialog is checked, and only while it shows.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            final ShadowAlertDialog sd = shadowOf(dialog);
            final StringBuilder sb = new StringBuilder("dialog: title=" + sd.getTitle() + " message=" + sd.getMessage()
                    + " icon=" + (sd.getIconId() != 0) + " buttons=");
            // Buttons are listed positive, negative, neutral, each only when visible with text,
            // e.g. buttons=[OK][Cancel].
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                final Button b = dialog.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
                    sb.append('[').append(b.getText()).append(']');
                }
            }
            lines.add(sb.toString());
        }
        if (ShadowToast.getLatestToast() != null) {
            lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            final android.os.Bundle extras = n.getNotification().extras;
            // Missing progress extras print as 0/0, the getInt default.
            lines.add("notification: id=" + n.getId() + " title=" + extras.getCharSequence("android.title")
                    + " text=" + extras.getCharSequence("android.text")
                    + " progress=" + extras.getInt("android.progress") + "/" + extras.getInt("android.progressMax")
                    + " icon=" + n.getNotification().getSmallIcon().getResId()
                    + ((n.getNotification().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : ""));
        }
        final View page = activity().getRootView().findViewById(100);
        if (page instanceof WebView) {
            lines.add("page: " + shadowOf((WebView) page).getLastLoadedUrl());
        }
        if (browser() != null) {
            final android.view.ViewGroup.MarginLayoutParams m = (android.view.ViewGroup.MarginLayoutParams) browser().getLayoutParams();
            lines.add("browser: " + shadowOf(browser()).getLastLoadedUrl() + " margins " + m.leftMargin + "," + m.topMargin
                    + "," + m.rightMargin + "," + m.bottomMargin);
        }
        // Peeks without taking the intent, so it shows in each later state until something takes
        // it.
        final Intent started = shadowOf(activity()).peekNextStartedActivity();
        if (started != null) {
            lines.add("started: " + started.getAction() + " " + started.getData());
        }
        lines.add("orientation: " + activity().getRequestedOrientation());
        lines.add("keep screen on: " + ((activity().getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        lines.add("finishing: " + activity().isFinishing());
        final android.widget.FrameLayout root = activity().getRootView();
        // Lists each direct child of the root in order, with TextView text and a hidden mark for
        // anything not VISIBLE.
        for (int i = 0; i < root.getChildCount(); i++) {
            final View v = root.getChildAt(i);
            lines.add("view: " + v.getClass().getSimpleName() + (v instanceof TextView ? " " + ((TextView) v).getText() : "")
                    + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        return lines;
    }

    /** Draws the activity window to a PNG file. */
    public void screen(File file) throws IOException {
        idle();
        final View decor = activity().getWindow().getDecorView();
        // Width and height are at least 1, as createBitmap needs, even for a window never laid
        // out.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a parent even for a bare name such as shot.png.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void destroy() {
        // Takes the activity down through pause, stop and destroy, then idles so posted teardown
        // work runs.
        mController.pause().stop().destroy();
        idle();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        // The given stream is closed when copying ends, also on failure.
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            de.zalreno.android.commons.util.StreamUtils.copy(input, out);
            return out.toByteArray();
        }
    }

    /** The JSON array text of the given values. */
    public static String args(Object... values) {
        // For example, args("a", 1, true) gives ["a",1,true].
        return new JSONArray(java.util.Arrays.asList(values)).toString();
    }
}
