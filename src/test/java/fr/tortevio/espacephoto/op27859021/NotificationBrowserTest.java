/*
 * Exercises the Notification and Browser plugins through the same call path the page uses, with
 * mHost inherited from HostTest. Notification calls are checked against the shadow
 * NotificationManager: posting, updating by id, progress bars, the ongoing flag, cancelling,
 * clearing on destroy, and parameter errors. A Browser open puts a white layer over the page that
 * loads a URL. Its call stays pending until the layer ends by a matching callback URL, the back
 * key, the close button, a close call or a load error. The last tests check the layer's placement
 * and what happens when two opens or two closes race the UI thread.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.zalreno.android.commons.app.ActivityLifeCyclePublisher;
import de.zalreno.android.commons.app.LifeCycleType;
import de.zalreno.android.commons.component.Components;
import de.zalreno.android.pgx.notification.NotificationService;
import de.zalreno.android.pgx.notification.NotificationType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Notification and Browser plugins as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBrowserTest extends HostTest {

    private static final String OPEN_ARGS = ", \"https://shop\\\\.example/done.*\", 0, 0, 320, 400, false]";

    private NotificationManager notifications() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String page() {
        // The page argument as a quoted JSON string, pointing at the app's own local server so the
        // browser has a URL it can load.
        return "\"http://localhost:" + mHost.activity().getServerPort() + "/\"";
    }

    @Test
    public void showPostsTheNotificationAndTheSameIdUpdatesItsProgress() throws Exception {
        // The arguments are id, type, a null, title, text, a flag, then progress and maximum; the
        // result echoes the id.
        AppHost.Result shown = mHost.call("Notification", "show",
                "[7, \"WARN\", null, \"Upload\", \"Sending\", true, 1, 4]");
        assertEquals(7, new JSONObject(shown.message).getInt("id"));
        // Posting id 7 again replaces the notification, so only one is active and it shows
        // progress 3 of 4.
        mHost.call("Notification", "show", "[7, \"WARN\", null, \"Upload\", \"Sending\", true, 3, 4]");
        Notification n = shadowOf(notifications()).getNotification(7);
        assertEquals("Upload", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sending", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(4, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The WARN type shows the pgx_notification_warning drawable as the small icon.
        assertEquals(AppHost.app().getResources().getIdentifier("pgx_notification_warning", "drawable",
                AppHost.app().getPackageName()), n.getSmallIcon().getResId());
        assertEquals(1, notifications().getActiveNotifications().length);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // a plain notification on an unfinished progress id shows no bar and can be swiped away
        mHost.call("Notification", "show", "[7, \"INFO\", null, \"Upload\", \"Stopped\", false]");
        n = shadowOf(notifications()).getNotification(7);
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        // so can a finished progress
        mHost.call("Notification", "show", "[8, \"INFO\", null, \"Upload\", \"Done\", false, 4, 4]");
        assertEquals(0, shadowOf(notifications()).getNotification(8).flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void cancelRemovesOneAndDestroyRemovesAllOnce() throws Exception {
        mHost.call("Notification", "show", "[1, \"INFO\", null, \"One\", \"first\", false]");
        mHost.call("Notification", "show", "[2, \"ERROR\", null, \"Two\", \"second\", false]");
        mHost.call("Notification", "cancel", "[1]");
        assertNull(shadowOf(notifications()).getNotification(1));
        assertNotNull(shadowOf(notifications()).getNotification(2));

        // Destroying the activity removes every remaining notification, here id 2.
        mHost.destroy();
        assertEquals(0, notifications().getActiveNotifications().length);

        // the destroyed activity's plugin no longer listens: another activity's end leaves this one
        Components.getComponents().getInstance(NotificationService.class)
                .sendNotification(3, NotificationType.INFO, null, "Three", "third", false, null);
        ActivityLifeCyclePublisher.fireEvent(Robolectric.buildActivity(MainActivity.class).get(),
                LifeCycleType.DESTROYING, null);
        assertNotNull(shadowOf(notifications()).getNotification(3));
    }

    @Test
    public void showSimpleToastShowsTheMessage() throws Exception {
        // showSimpleToast takes the text and a second number; only the text is checked.
        assertTrue(mHost.call("Notification", "showSimpleToast", "[\"Saved\", 1]").ok);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankTitleOrTooMuchWorkIsAnInvalidParameter() throws Exception {
        // A title made only of blanks counts as blank, and progress 5 above the maximum of 4 is
        // refused. Both answer error code 11 and post nothing.
        assertEquals(11, errorCode(mHost.call("Notification", "show", "[4, \"INFO\", null, \" \", \"text\", false]")));
        assertEquals(11, errorCode(mHost.call("Notification", "show",
                "[5, \"INFO\", null, \"Title\", \"text\", false, 5, 4]")));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void browserShowsAWhiteLayerAndEndsByCallbackUrlBackCloseButtonCloseOrError() throws Exception {
        AppHost.Call byUrl = mHost.start("Browser", "open", "[" + page() + OPEN_ARGS, null);
        mHost.sleep(100);
        // Child 1 of the root is the browser layer, added above the web view at child 0.
        ViewGroup layer = (ViewGroup) mHost.activity().getRootView().getChildAt(1);
        assertEquals(0xffffffff, ((ColorDrawable) layer.getBackground()).getColor());
        assertTrue(layer.getChildAt(0) instanceof ImageView);
        assertEquals("http://localhost:" + mHost.activity().getServerPort() + "/",
                shadowOf(mHost.browser()).getLastLoadedUrl());
        // A URL outside the pattern leaves the call pending. The matching URL ends the call,
        // returns that URL in the result and removes the browser.
        mHost.navigate("https://shop.example/other");
        assertFalse(byUrl.done());
        mHost.navigate("https://shop.example/done?order=42");
        assertTrue(mHost.await(byUrl, 1000));
        assertEquals("https://shop.example/done?order=42", new JSONObject(byUrl.results.get(0).message).getString("url"));
        assertNull(mHost.browser());

        AppHost.Call byBack = mHost.start("Browser", "open", "[" + page() + OPEN_ARGS, null);
        mHost.sleep(100);
        // Back is taken by the browser and ends it with no url in the result, so the activity
        // keeps running.
        mHost.back();
        assertTrue(mHost.await(byBack, 1000));
        assertFalse(new JSONObject(byBack.results.get(0).message).has("url"));
        assertFalse(mHost.activity().isFinishing());

        AppHost.Call byButton = mHost.start("Browser", "open", "[" + page() + OPEN_ARGS, null);
        mHost.sleep(100);
        ((ViewGroup) mHost.activity().getRootView().getChildAt(1)).getChildAt(0).performClick();
        // Clicking the layer's image view ends the open call and removes the browser, as a close
        // button would.
        assertTrue(mHost.await(byButton, 1000));
        assertNull(mHost.browser());

        AppHost.Call byClose = mHost.start("Browser", "open", "[" + page() + OPEN_ARGS, null);
        mHost.sleep(100);
        // The close call answers ok itself, and the pending open also ends with an ok result.
        // After idle, only the web view is left in the root.
        assertTrue(mHost.call("Browser", "close", "[]").ok);
        assertTrue(mHost.await(byClose, 1000));
        assertTrue(byClose.results.get(0).ok);
        AppHost.idle();
        assertEquals(1, mHost.activity().getRootView().getChildCount());

        // Loading port 1 is expected to fail, so the open ends with error code 300 and no browser
        // is left.
        AppHost.Call refused = mHost.start("Browser", "open", "[\"http://localhost:1/\"" + OPEN_ARGS, null);
        assertTrue(mHost.await(refused, 5000));
        assertEquals(300, errorCode(refused.results.get(0)));
        assertNull(mHost.browser());
    }

    @Test
    public void openUrlInSystemBrowserStartsTheSystemsView() throws Exception {
        assertTrue(mHost.call("Browser", "openUrlInSystemBrowser", "[\"https://www.example.org/help\"]").ok);
        Intent intent = shadowOf(mHost.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.org/help", intent.getDataString());
    }

    @Test
    public void invalidBrowserParametersAndASecondOpenAreRefused() throws Exception {
        // An invalid pattern "(" and a zero width are both rejected with 11 before anything opens.
        assertEquals(11, errorCode(mHost.call("Browser", "open", "[" + page() + ", \"(\", 0, 0, 320, 400, false]")));
        assertEquals(11, errorCode(mHost.call("Browser", "open", "[" + page() + ", \"x\", 0, 0, 0, 400, false]")));
        AppHost.Call first = mHost.start("Browser", "open", "[" + page() + OPEN_ARGS, null);
        mHost.sleep(100);
        // While one browser is open, a second open is refused with 1; the first stays open and its
        // call stays pending.
        assertEquals(1, errorCode(mHost.call("Browser", "open", "[" + page() + OPEN_ARGS)));
        assertFalse(first.done());
        assertNotNull(mHost.browser());
    }

    @Test
    public void browserTakesItsPlaceAndTwoOpensOrClosesAtOnceLeaveOneBrowser() throws Exception {
        // both opens run before the UI thread builds the first browser
        AppHost.Call first = mHost.start("Browser", "open", "[" + page() + ", \"x\", 10, 20, 100, 200, false]", null);
        Thread.sleep(500);
        AppHost.Call second = mHost.start("Browser", "open", "[" + page() + OPEN_ARGS, null);
        Thread.sleep(500);
        // Even though the first browser was not built yet, the second open already saw the first
        // and was refused.
        assertTrue(mHost.await(second, 10000));
        assertEquals(1, errorCode(second.results.get(0)));
        // the refusal can come in just after the first posted its UI work
        AppHost.idle();
        // Two root children remain: the web view and the single browser.
        assertEquals(2, mHost.activity().getRootView().getChildCount());
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) mHost.browser().getLayoutParams();
        View page = (View) mHost.webView().getView();
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        // The margins place a 100 by 200 box at 10, 20. The right margin is the page width minus
        // (10 + 100), and the bottom margin is the page height minus (20 + 200).
        assertEquals(page.getWidth() - 110, place.rightMargin);
        assertEquals(page.getHeight() - 220, place.bottomMargin);

        // two closes before the UI thread removed the browser
        AppHost.Call close = mHost.start("Browser", "close", "[]", null);
        Thread.sleep(500);
        mHost.start("Browser", "close", "[]", null);
        Thread.sleep(500);
        // Both closes end, and the first open's call ends too. Only one removal happens, which
        // leaves the web view alone in the root.
        assertTrue(mHost.await(close, 10000));
        assertTrue(mHost.await(first, 10000));
        AppHost.idle();
        assertNull(mHost.browser());
        assertEquals(1, mHost.activity().getRootView().getChildCount());
    }
}
