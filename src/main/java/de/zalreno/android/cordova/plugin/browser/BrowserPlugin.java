package de.zalreno.android.cordova.plugin.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.zalreno.android.cordova.app.TommyActivity;
import de.zalreno.android.cordova.plugin.ActionHandler;
import de.zalreno.android.cordova.plugin.InvalidParameterException;
import de.zalreno.android.cordova.plugin.MissingParameterException;
import de.zalreno.android.cordova.plugin.TommyCordovaPlugin;

import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;

/**
 * Shows one embedded browser at a time over the app. While it is open, it is the activity's back
 * action. Root layout changes move a fixed browser above the soft keyboard.
 */
public class BrowserPlugin extends TommyCordovaPlugin implements View.OnLayoutChangeListener, TommyActivity.BackAction {

    private static final String TAG = "BrowserPlugin";

    /**
     * Codes sent to the browser callback: 300 when the connection or host lookup fails, 305 for
     * every other loading error.
     */
    private static final int EC_CONNECTION = 300;
    private static final int EC_SITE_ERROR = 305;

    /**
     * Current opened browser.
     */
    private WebView mBrowserView;

    private LinearLayout mBrowserContainerView;

    /**
     * The X-Position of the current opened browser.
     */
    private int mXPos;

    /**
     * The Y-Position of the current opened browser.
     */
    private int mYPos;

    /**
     * The width of the current opened browser.
     */
    private int mWidth;

    /**
     * The height of the current opened browser.
     */
    private int mHeight;

    /**
     * Flag whether the current opened browser's position is fixed when the keyboard is opened.
     */
    private boolean mFixed;

    /**
     * The callback that is notified about the result of the current opened browser.
     */
    private CallbackContext mCurrentBrowserCallback;

    /**
     * The layout listener is registered once and is never removed. onLayoutChange returns early
     * while no browser is open.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        ((TommyActivity) cordova.getActivity()).getRootView().addOnLayoutChangeListener(this);
    }

    @ActionHandler(value = "open", async = true)
    public synchronized void performOpen(JSONArray p_Params, final CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException {

        // A non-null browser callback means a browser is open or about to open. A second open is
        // rejected with code 1 and does not touch the first.
        if (mCurrentBrowserCallback != null) {
            this.sendErrorCallback(p_CallbackContext, 1, "Browser already open.");
            return;
        }

        // Load and process all parameters
        final String a_URL = this.getParam(p_Params, 0, "url");
        // Parameter 1 is a regular expression. A navigation whose whole URL matches it ends the
        // browser and reports that URL.
        String a_CallbackURLPattern = this.getParam(p_Params, 1, "callback pattern");
        Pattern a_Pattern;
        try {
            a_Pattern = Pattern.compile(a_CallbackURLPattern);
        } catch (Exception e) {
            throw new InvalidParameterException(1, "Invalid regular expression for callback URLs.", e);
        }
        final Pattern a_CallbackUrlPattern = a_Pattern;
        final int a_XPos = this.getParam(p_Params, 2, Integer.class, "x position");
        final int a_YPos = this.getParam(p_Params, 3, Integer.class, "y position");
        final int a_Width = this.getParam(p_Params, 4, Integer.class, "width");
        final int a_Height = this.getParam(p_Params, 5, Integer.class, "height");
        final boolean a_Fixed = this.getParam(p_Params, 6, Boolean.class, "fixed");

        // Width and height must be at least 1. Position values are not range-checked.
        if (a_Width < 1) {
            throw new InvalidParameterException(4, "The width is lower than 1.");
        }
        if (a_Height < 1) {
            throw new InvalidParameterException(5, "The height is lower than 1.");
        }

        // Views may only be built on the UI thread. No result is sent here; the browser callback
        // is answered when the browser ends. It is kept at once, so an open before the UI thread
        // ran this one is refused.
        mCurrentBrowserCallback = p_CallbackContext;
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                openBrowserView(a_URL, a_CallbackUrlPattern, a_XPos, a_YPos, a_Width, a_Height, a_Fixed,
                                p_CallbackContext);
            }
        });
    }

    /**
     * Closing with no open browser still succeeds. Otherwise both the browser callback and this
     * callback get success before the view is removed on the UI thread.
     */
    @ActionHandler(value = "close", async = true)
    public synchronized void performClose(JSONArray p_Params, final CallbackContext p_CallbackContext) {
        if (mCurrentBrowserCallback == null) {
            p_CallbackContext.success();
            return;
        }

        mCurrentBrowserCallback.success();
        p_CallbackContext.success();

        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                closeBrowserView();
            }
        });
    }

    /**
     * Called from WebViewClient for a matching URL. It sends the URL under key "url", then tears
     * the browser down.
     */
    synchronized void onCallbackReceived(String p_Url) {
        if (mCurrentBrowserCallback == null) {
            LOG.e(TAG, "No callback context available to be notified about callback URL: " + p_Url);
            return;
        }

        this.sendSuccessCallback(mCurrentBrowserCallback, "url", p_Url);
        // closing the view
        this.closeBrowserView();
    }

    /**
     * Reports the failure on the browser callback and closes the browser, so one load error ends
     * the session.
     */
    synchronized void onPageLoadingError(int p_ErrorCode, String p_Description, String p_FailingUrl) {
        if (mCurrentBrowserCallback == null) {
            LOG.e(TAG, "No callback context available to be notified WebView error: " + p_ErrorCode + " - "
                            + p_Description);
            return;
        }

        int a_ErrorCode;
        switch (p_ErrorCode) {
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_HOST_LOOKUP:
                a_ErrorCode = EC_CONNECTION;
                break;
            default:
                a_ErrorCode = EC_SITE_ERROR;
        }

        this.sendErrorCallback(mCurrentBrowserCallback, a_ErrorCode, "Error while loading url: " + p_FailingUrl + " ("
                        + p_Description + ")");
        // closing the view
        this.closeBrowserView();
    }

    /**
     * Geometry and callback are stored before any view exists, because onLayoutChange and
     * closeBrowserView read them.
     */
    synchronized void openBrowserView(String p_Url, Pattern p_CallbackURLPattern, int p_XPos, int p_YPos, int p_Width,
                    int p_Height, boolean p_Fixed, CallbackContext p_BrowserCallback) {
        mXPos = p_XPos;
        mYPos = p_YPos;
        mWidth = p_Width;
        mHeight = p_Height;
        mFixed = p_Fixed;
        mCurrentBrowserCallback = p_BrowserCallback;

        TommyActivity a_Activity = (TommyActivity) cordova.getActivity();
        a_Activity.addBackAction(this);

        // create a web view using plugin context
        mBrowserView = new WebView(a_Activity);
        WebSettings a_BrowserSettings = mBrowserView.getSettings();
        a_BrowserSettings.setJavaScriptEnabled(true);
        a_BrowserSettings.setSaveFormData(false);
        a_BrowserSettings.setSupportZoom(false);
        // all links etc. will be loaded in this webView instead of the browser
        mBrowserView.setWebChromeClient(new WebChromeClient());
        // This is the package's own WebViewClient. It routes matching URLs and load errors back to
        // this plugin.
        mBrowserView.setWebViewClient(new WebViewClient(this, p_CallbackURLPattern));
        // this will load the url in the webView
        mBrowserView.loadUrl(p_Url);
        // get the root view that the browser will be added to
        FrameLayout a_RootView = a_Activity.getRootView();
        // create a linear layout that will be used as window decoration
        mBrowserContainerView = new LinearLayout(a_Activity);
        // The white container fills the whole root view and covers the app beneath it.
        mBrowserContainerView.setBackgroundColor(ContextCompat.getColor(a_Activity, android.R.color.white));
        // layout parameter
        // the container is rendered fullscreen
        FrameLayout.LayoutParams a_LayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        mBrowserContainerView.setOrientation(LinearLayout.VERTICAL);
        // adding container into parent layout
        a_RootView.addView(mBrowserContainerView, a_LayoutParams);
        // create an image view as close button
        ImageView a_CloseButton = new ImageView(a_Activity);
        FrameLayout.LayoutParams a_CloseButtonLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // 16 dp converted to pixels for the current density, e.g. 32 px at density 2.0.
        int a_PixelPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        a_Activity.getResources().getDisplayMetrics());
        a_CloseButton.setScaleType(ImageView.ScaleType.FIT_END);
        a_CloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        a_CloseButton.setPadding(a_PixelPadding, a_PixelPadding, a_PixelPadding, a_PixelPadding);
        a_CloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close button acts like back: the callback gets a null url.
                performBackAction();
            }
        });
        // adding close button into container layout
        mBrowserContainerView.addView(a_CloseButton, a_CloseButtonLayoutParams);
        // adding webView into container layout
        LinearLayout.LayoutParams a_WebViewLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0);
        // Height 0 with weight 1 gives the WebView all the space left below the close button.
        a_WebViewLayoutParams.weight = 1f;
        // The requested position, with the right and bottom margins measured against the main
        // web view, as onLayoutChange restores it.
        a_WebViewLayoutParams.setMargins(p_XPos, p_YPos, webView.getView().getWidth() - p_XPos - p_Width,
                        webView.getView().getHeight() - p_YPos - p_Height);
        mBrowserContainerView.addView(mBrowserView, a_WebViewLayoutParams);

    }

    /**
     * Only reacts when the browser is open and fixed. A smaller root height is taken as the
     * keyboard opening; a larger one as it closing.
     */
    @Override
    public synchronized void onLayoutChange(View v, int p_Left, int p_Top, int p_Right, int p_Bottom, int p_OldLeft,
                    int p_OldTop, int p_OldRight, int p_OldBottom) {
        // do nothing when the browser is not open
        if (mBrowserView == null) {
            return;
        }

        // do nothing if the position is not fixed
        if (!mFixed) {
            return;
        }

        // render process is not completed
        if ((p_OldBottom - p_OldTop) == 0) {
            return;
        }

        // This is Cordova's main web view, not the browser. Its width and height set the right and
        // bottom margins.
        View a_View = webView.getView();
        int a_NewHeight = p_Bottom - p_Top;
        int a_OldHeight = p_OldBottom - p_OldTop;
        LinearLayout.LayoutParams a_Params;
        if (a_NewHeight < a_OldHeight) {
            // the webview needs to be shown above the keyboard if it is covered, or starts from the top if it is
            // higher than the remaining height
            a_Params = (LinearLayout.LayoutParams) mBrowserView.getLayoutParams();
            if (a_NewHeight > mHeight) {
                // the webview is not covered by the keyboard, so
                // the layout will be drawn with fixed top, margin-bottom is the rest of the space below the webview
                if ((mYPos + mHeight) < a_NewHeight) {
                    a_Params.setMargins(mXPos, mYPos, a_View.getWidth() - mXPos - mWidth, a_NewHeight - mYPos - mHeight);
                } else {
                    // the webview is drawn directly above the keyboard, so the margin-top is the new height minus
                    // the webview height
                    a_Params.setMargins(mXPos, a_NewHeight - mHeight, a_View.getWidth() - mXPos - mWidth, 0);
                }
            } else {
                // the webview gets drawn from the top of the screen
                a_Params.setMargins(mXPos, 0, a_View.getWidth() - mXPos - mWidth, 0);
            }
            mBrowserView.setLayoutParams(a_Params);
        } else if (a_NewHeight > a_OldHeight) {
            // restore the original position
            a_Params = (LinearLayout.LayoutParams) mBrowserView.getLayoutParams();
            // Restores the requested position, with the bottom margin measured against the main
            // web view's height.
            a_Params.setMargins(mXPos, mYPos, a_View.getWidth() - mXPos - mWidth, a_View.getHeight() - mYPos - mHeight);
            mBrowserView.setLayoutParams(a_Params);
        }
    }

    /**
     * Closes and removes the WebView, removes back action and resets the callback.
     */
    synchronized void closeBrowserView() {
        // A close queued behind another close or the back action finds the browser gone.
        if (mBrowserView == null) {
            return;
        }
        TommyActivity a_Activity = (TommyActivity) cordova.getActivity();
        // after the view gets closed there is no callback for the back button
        a_Activity.removeBackAction(this);
        // hide the softkeyboard when it is open
        ((InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(mBrowserView.getApplicationWindowToken(), 0);
        a_Activity.getRootView().removeView(mBrowserView);
        // removing the container if exist
        if (mBrowserContainerView != null) {
            a_Activity.getRootView().removeView(mBrowserContainerView);
        }
        // destroying the webView to clear the ram
        mBrowserView.destroy();
        mBrowserView = null;
        mCurrentBrowserCallback = null;
    }

    /**
     * Hands the URL to another app through ACTION_VIEW. If no app can handle it, startActivity
     * throws and success is not sent.
     */
    @ActionHandler(value = "openUrlInSystemBrowser")
    public void performOpenUrlInSystemBrowser(JSONArray p_Params, CallbackContext p_CallbackContext)
                    throws MissingParameterException, InvalidParameterException {
        String a_Url = this.getParam(p_Params, 0, "url");
        Intent launchBrowserIntent = new Intent(Intent.ACTION_VIEW);
        try {
            launchBrowserIntent.setData(Uri.parse(a_Url));
        } catch (Exception e) {
            throw new InvalidParameterException(0, "Invalid URL");
        }
        cordova.getActivity().startActivity(launchBrowserIntent);
        p_CallbackContext.success();
    }

    /**
     * A null url tells the caller the user left the browser rather than reaching a callback URL.
     */
    @Override
    public void performBackAction() {
        this.sendSuccessCallback(mCurrentBrowserCallback, "url", null);
        this.closeBrowserView();
    }

}
