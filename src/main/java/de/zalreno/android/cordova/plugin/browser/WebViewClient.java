/*
 * Decides how navigation inside the embedded browser is handled. A URL that fully matches the
 * callback pattern goes to the plugin and is not loaded; any other URL loads normally. Load errors
 * go to the plugin before the default handling runs.
 */
package de.zalreno.android.cordova.plugin.browser;

import android.webkit.WebView;

import java.util.regex.Pattern;

final class WebViewClient extends android.webkit.WebViewClient {

    private final BrowserPlugin mPlugin;

    private final Pattern mCallbackUrlPattern;

    WebViewClient(BrowserPlugin p_Plugin, Pattern p_CallbackUrlPattern) {
        mPlugin = p_Plugin;
        mCallbackUrlPattern = p_CallbackUrlPattern;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String p_Url) {
        // matches() tests the whole URL, not a substring, so a pattern that should accept any
        // query needs a trailing .* to match.
        if (mCallbackUrlPattern.matcher(p_Url).matches()) {
            mPlugin.onCallbackReceived(p_Url);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onReceivedError(WebView view, int p_ErrorCode, String p_Description, String p_FailingUrl) {
        mPlugin.onPageLoadingError(p_ErrorCode, p_Description, p_FailingUrl);
        super.onReceivedError(view, p_ErrorCode, p_Description, p_FailingUrl);
    }
}
