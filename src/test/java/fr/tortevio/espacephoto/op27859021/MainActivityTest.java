/*
 * Checks the main activity's life cycle under Robolectric: the component registry, the local
 * server and the web view with id 100 at start-up, the permission dialog and its settings round
 * trip, the back-button chain, and how the web view reaches plugin URL schemes and the server.
 * Most tests go through AppHost, whose constructor flag picks granted (true) or refused (false)
 * storage permissions. They destroy the host in finally blocks so that a failed assertion still
 * stops its server. One test drives an ActivityController step by step to see exactly when the
 * server starts and stops.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.core.config.Configuration;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithRegistryServerAndWebView() {
        AppHost host = new AppHost(true);
        try {
            assertNotNull(Components.getComponents().getInstance(Configuration.class));
            assertTrue(host.activity().getServerPort() > 0);
            // Id 100 is the web view's view id, and the test expects it to hang directly under the
            // root view.
            View webView = host.activity().getRootView().findViewById(100);
            assertEquals(host.activity().getRootView(), webView.getParent());
        } finally {
            host.destroy();
        }
    }

    @Test
    public void grantedPermissionsLoadTheStartPageOnTheConfiguredBackground() {
        AppHost host = new AppHost(true);
        try {
            WebView webView = host.activity().getRootView().findViewById(100);
            assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
            // The root's background must be a ColorDrawable, or the cast fails; its colour must be
            // the configured one.
            assertEquals(0xff2a6f97, ((ColorDrawable) host.activity().getRootView().getBackground()).getColor());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            host.destroy();
        }
    }

    @Test
    public void refusedPermissionsShowTheDialogWhoseButtonsConfigureOrExit() {
        AppHost host = new AppHost(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Permissions required", shadow.getTitle().toString());
        assertTrue(shadow.getMessage().toString().startsWith("The app needs access"));
        assertEquals(android.R.drawable.ic_dialog_alert, shadow.getIconId());
        assertEquals("Configure permissions", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit application", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // With permissions refused, nothing is added to the root yet, not even the web view.
        assertEquals(0, host.activity().getRootView().getChildCount());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:fr.tortevio.espacephoto.op27859021", settings.intent.getData().toString());
        // The settings screen is started for a result with request code 53, which lets the
        // activity react when the user comes back.
        assertEquals(53, settings.requestCode);

        // back from the settings with the permissions granted: the page loads
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result code is CANCELED, yet the page still loads. What counts on return is the
        // permissions now held, not the result code.
        shadowOf(host.activity()).receiveResult(settings.intent, Activity.RESULT_CANCELED, new Intent());
        AppHost.idle();
        WebView webView = host.activity().getRootView().findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        host.destroy();

        // refused again: the second button finishes the activity
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Denying only the read permission is enough to bring the dialog back.
        AppHost second = new AppHost(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(second.activity().isFinishing());
        second.destroy();
    }

    @Test
    public void backRunsBackActionsLastFirstThenToastsThenFinishes() {
        AppHost host = new AppHost(true);
        List<String> ran = new ArrayList<>();
        host.activity().addBackAction(() -> ran.add("first"));
        host.activity().addBackAction(() -> ran.add("second"));

        // Each back press runs and drops the latest remaining action, so two presses call "second"
        // and then "first".
        host.back();
        host.back();
        assertEquals(List.of("second", "first"), ran);
        assertNull(ShadowToast.getLatestToast());

        // With no actions left, the first press only shows a toast and the next one finishes.
        // Neither press reruns an action, so ran keeps its 2 entries.
        host.back();
        assertEquals("Double tap back press button for closing the application", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity().isFinishing());
        host.back();
        assertTrue(host.activity().isFinishing());
        assertEquals(2, ran.size());
        host.destroy();
    }

    @Test
    public void localServerRunsFromTheFirstResumeUntilDestroy() throws Exception {
        // Created and started but not resumed, so the server is not up yet: the port is -1 and
        // there is no hostname.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        assertEquals(-1, controller.get().getServerPort());
        assertNull(controller.get().getServerHostname());

        controller.resume();
        int port = controller.get().getServerPort();
        assertTrue(port > 0);
        assertEquals("localhost", controller.get().getServerHostname());
        // A pause followed by a resume keeps the same server and port. The socket connect then
        // proves the port actually listens.
        controller.pause().resume();
        assertEquals(port, controller.get().getServerPort());
        new Socket("localhost", port).close();

        // After onDestroy a connection to the same port must fail. A connect without an
        // IOException falls through to the AssertionError.
        controller.pause().stop().destroy();
        try {
            new Socket("localhost", port).close();
            throw new AssertionError("The server still listens after onDestroy");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    public void webViewReachesPluginSchemesAndTheLocalServer() throws Exception {
        AppHost host = new AppHost(true);
        try {
            AppHost.Page file = host.open("pgxfile://index.json");
            assertEquals(200, file.status);
            assertEquals("EspacePhoto", new JSONObject(new String(file.body, "UTF-8")).getString("name"));

            String base = new JSONObject(host.call("ApplicationData", "getStorageApiBaseUrl", "[]").message)
                    .getString("baseUrl");
            AppHost.Page server = host.open("http://" + base + "/");
            assertEquals(200, server.status);
            assertEquals("{\"files\":[]}", new String(server.body, "UTF-8"));
        } finally {
            host.destroy();
        }
    }
}
