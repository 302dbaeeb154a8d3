package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.core.config.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithRegistryServerAndWebView() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            assertNotNull(Components.getComponents().getInstance(Configuration.class));
            assertTrue(activity.getServerPort() > 0);
            View webView = activity.getRootView().findViewById(100);
            assertNotNull(webView);
            assertEquals(activity.getRootView(), webView.getParent());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
