/*
 * Calls the Settings, Tommy and ApplicationData plugins through the inherited mHost and checks the
 * answers against resources, build constants, log output and the activity's state. Each check goes
 * through ok, which fails the test on an error result and parses an object message.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Settings, Tommy and ApplicationData plugins as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppPluginsTest extends HostTest {

    /**
     * Runs the call to its last result; a message not starting with { gives null, so only tests
     * expecting an object read the return value.
     */
    private JSONObject ok(String service, String action, String args) throws Exception {
        AppHost.Result result = mHost.call(service, action, args);
        assertTrue(result.toString(), result.ok);
        return result.message.startsWith("{") ? new JSONObject(result.message) : null;
    }

    @Test
    public void firebaseAvailabilityComesFromTheBoolResource() throws Exception {
        assertFalse(ok("Settings", "isFirebaseAvailable", "[]").getBoolean("firebaseAvailable"));
    }

    @Test
    public void analyticsSettingsReachTheAnalyticsService() throws Exception {
        ok("Settings", "enableAnalyticsCollection", "[false]");
        ok("Settings", "resetAnalyticsData", "[]");
        // Reads the log lines written under the FirebaseAnalytics tag during this test.
        String logs = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(logs, logs.contains("Analytics collection enabled: false"));
        assertTrue(logs, logs.contains("Analytics data reset"));
        // Without its boolean argument the call ends in an error result.
        assertFalse(mHost.call("Settings", "enableAnalyticsCollection", "[]").ok);
    }

    @Test
    public void applicationInfoComesFromThePackageManager() throws Exception {
        JSONObject info = ok("Tommy", "applicationInfo", "[]");
        assertEquals(BuildConfig.APPLICATION_ID, info.getString("packageName"));
        assertEquals(BuildConfig.VERSION_CODE, info.getInt("versionCode"));
        assertEquals(BuildConfig.VERSION_NAME, info.getString("versionName"));
        assertTrue(info.has("installTs") && info.has("lastUpdateTs"));
    }

    @Test
    public void lockScreenSetsEachModeAndShowsTheTransitionWhenTheShapeChanges() throws Exception {
        // Mixed-case names must give the same modes as lower case.
        String[] modes = {"unlocked", "Portrait-Primary", "portrait-secondary", "LANDSCAPE-primary",
                "landscape-secondary", "portrait", "landscape"};
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
        for (int i = 0; i < modes.length; i++) {
            ok("Tommy", "lockScreen", "[\"" + modes[i] + "\"]");
            assertEquals(modes[i], expected[i], mHost.activity().getRequestedOrientation());
        }
        // the window is portrait: "landscape" showed the overlay, which goes after 4 s
        AppHost.idle();
        // The overlay is the root's second child right after the last lockScreen call.
        assertTrue(mHost.activity().getRootView().getChildAt(1) instanceof ImageView);
        // 4100 ms of stepped time, 410 steps, passes the overlay's 4 s.
        mHost.sleep(4100);
        assertEquals(1, mHost.activity().getRootView().getChildCount());

        // An unlisted name such as sideways still ends in sensor landscape, as the assertion below
        // expects.
        ok("Tommy", "lockScreen", "[\"sideways\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mHost.activity().getRequestedOrientation());
    }

    @Test
    public void storageApiBaseUrlNamesTheRunningLocalServer() throws Exception {
        // The base URL is host and port with no scheme, built from the activity's server port.
        assertEquals("localhost:" + mHost.activity().getServerPort(),
                ok("ApplicationData", "getStorageApiBaseUrl", "[]").getString("baseUrl"));
    }
}
