/*
 * Hosts a Cordova web view that loads launchUrl only once storage read and write permissions are
 * granted, cycling through a dialog and the app settings screen until they are or the user exits.
 * Each lifecycle callback is wrapped by two ActivityLifeCyclePublisher events, one before and one
 * after the super call. Back presses first run the most recently registered BackAction; otherwise
 * a double press closes the app. A CustomNanoHTTPD server is started on resume and stopped on
 * destroy, and its host and port are exposed to other code.
 */
package de.zalreno.android.cordova.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

import de.zalreno.android.commons.app.ActivityLifeCyclePublisher;
import de.zalreno.android.commons.app.LifeCycleType;
import de.zalreno.android.commons.component.Components;
import de.zalreno.android.cordova.plugin.CustomNanoHTTPD;
import de.zalreno.android.tommy.core.config.Configuration;

import java.io.IOException;
import java.util.Stack;

import org.apache.cordova.CordovaActivity;

public class TommyActivity extends CordovaActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Name of a string resource looked up at runtime in onCreate, not the App Center secret
     * itself.
     */
    private static final String APP_CENTER_SECRET = "appSecret";
    private static final String HOSTNAME = "localhost";
    /**
     * Handed to CustomNanoHTTPD as the port; callers should read the port actually in use from
     * getServerPort rather than from this constant.
     */
    private static final int PORT = 0;
    private CustomNanoHTTPD server;

    private static final String[] PERMISSIONS =
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

    /**
     * Handler pushed with addBackAction; the last one added is popped and run first when back is
     * pressed.
     */
    public interface BackAction
    {
        void performBackAction();
    }

    private FrameLayout mRootLayout;

    /**
     * Milliseconds of the last back press that no BackAction handled, used for the double-press
     * exit; starts at 0, so the first press always only shows the toast.
     */
    private long mLastBackPressTs;

    /**
     * LIFO of pending back handlers; every access synchronizes on the stack itself.
     */
    private Stack<BackAction> mBackStack;

    private static final int REQUEST_CODE_PERMISSION = 52;
    private static final int REQUEST_CODE_SETTINGS = 53;

    //--------------------------------------------//
    // Activity
    //--------------------------------------------//

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Created before anything else in onCreate, so the stack exists for every later step.
        mBackStack = new Stack<>();
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.CREATING, savedInstanceState);
        super.onCreate(savedInstanceState);
        try
        {
            // getIdentifier returns 0 when no such resource exists, and getString then throws
            // Resources.NotFoundException. That is caught below, so App Center simply stays
            // unstarted.
            final String app_secret = getString(getResources().getIdentifier(APP_CENTER_SECRET, "string", getPackageName()));
            AppCenter.start(getApplication(), app_secret, Crashes.class);
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }

        // The root holds the optional splash; createViews later adds the web view after it, so in
        // this FrameLayout the web view is drawn over the splash.
        mRootLayout = new FrameLayout(this);
        setContentView(mRootLayout);

        int splashId = getResources().getIdentifier("splash", "drawable", this.getApplication().getPackageName());
        // 0 means no drawable named "splash", so the BackgroundColor preference is used instead,
        // if set.
        if (splashId!=0)
        {
            LinearLayout splashView = new LinearLayout(this);
            splashView.setBackgroundResource(splashId);

            FrameLayout.LayoutParams splashParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mRootLayout.addView(splashView, splashParams);
        }
        else if (preferences.contains("BackgroundColor"))
        {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            mRootLayout.setBackgroundColor(backgroundColor);
        }

        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.CREATED, savedInstanceState);

        // Runs last, so the layout exists before any page load starts.
        checkPermissions();
    }

    /**
     * Either asks the system for the permissions, with the answer arriving in
     * onRequestPermissionsResult, or loads the page at once.
     */
    void checkPermissions()
    {
        if (!arePermissionsGranted())
        {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSION);
        }
        else
        {
            // Load your site
            loadUrl(launchUrl);
        }
    }

    boolean arePermissionsGranted()
    {
        // Uses non-short-circuit & so every permission is checked; the result is true only if all
        // of them are granted.
        boolean success = true;
        for (String permission : PERMISSIONS)
        {
            success = success
                    & ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes are ignored here.
        if (requestCode == REQUEST_CODE_PERMISSION)
        {
            handlePermissionConfigResult();
        }
    }

    /**
     * Shared by the permission callback and the return from app settings. If permissions are still
     * missing, the dialog offers settings again, so the cycle repeats until they are granted or
     * the user exits.
     */
    private void handlePermissionConfigResult()
    {
        if (arePermissionsGranted())
        {
            loadUrl(launchUrl);
        }
        else
        {
            final Configuration configuration = Components.getComponents().getInstance(Configuration.class);
            new AlertDialog.Builder(this)
                    .setTitle(configuration.getString("permissions_rejected_title"))
                    .setMessage(configuration.getString("permissions_rejected_descr"))
                    .setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Finishes only if permissions are still missing when the dialog is
                            // cancelled.
                            if (!arePermissionsGranted())
                            {
                                finish();
                            }
                        }
                    })
                    .setPositiveButton(configuration.getString("permissions_configurePermissions"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            Intent permissionsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",getApplication().getPackageName(), null);
                            permissionsIntent.setData(uri);
                            // The result code is irrelevant; onActivityResult reruns the
                            // permission check for REQUEST_CODE_SETTINGS.
                            startActivityForResult(permissionsIntent, REQUEST_CODE_SETTINGS);
                        }
                    })
                    .setNegativeButton(configuration.getString("permissions_exitApplication"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SETTINGS:
                handlePermissionConfigResult();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // A null bundle returns early without calling super.
        if (outState==null)
        {
            return;
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void createViews()
    {
        appView.getView().setId(100);

        mRootLayout.addView(appView.getView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        appView.getView().requestFocusFromTouch();

        // The cast requires the Cordova engine view to be an android WebView.
        WebSettings webSettings = ((WebView)appView.getView()).getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }

    public FrameLayout getRootView()
    {
        return mRootLayout;
    }

    public void addBackAction(BackAction _backAction)
    {
        synchronized (mBackStack)
        {
            mBackStack.push(_backAction);
        }
    }

    /**
     * Removes by equality from any depth of the stack, not only the top.
     */
    public void removeBackAction(BackAction _backAction)
    {
        synchronized (mBackStack)
        {
            mBackStack.remove(_backAction);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event)
    {
        if (keyCode==KeyEvent.KEYCODE_BACK)
        {
            BackAction backAction;
            synchronized (mBackStack)
            {
                // Key-up pops and runs the top action and consumes the event; onKeyDown has
                // already swallowed the matching key-down.
                backAction = mBackStack.isEmpty() ? null : mBackStack.pop();
            }

            if (backAction!=null)
            {
                backAction.performBackAction();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event)
    {
        if (keyCode==KeyEvent.KEYCODE_BACK)
        {
            synchronized (mBackStack)
            {
                // Consuming key-down while actions are pending keeps super from starting its own
                // back handling, leaving the work to onKeyUp.
                if (!mBackStack.isEmpty())
                {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        BackAction action;
        synchronized (mBackStack)
        {
            // Pops one action per press, so with two actions registered, two presses are needed
            // before the exit logic is reached.
            action = mBackStack.isEmpty() ? null : mBackStack.pop();
        }

        if (action!=null)
        {
            action.performBackAction();
        }
        else
        {
            final long ts = System.currentTimeMillis();
            // Example: a press at 5000 ms stores 5000 and shows the toast; a press at 5600 gives
            // 600 < 1000 and finishes, while one at 6200 gives 1200, so the toast shows again and
            // 6200 is stored.
            if (ts-mLastBackPressTs<1000)
            {
                finish();
            }
            else
            {
                mLastBackPressTs = ts;
                Toast.makeText(this, "Double tap back press button for closing the application", Toast.LENGTH_LONG).show();
            }
        }
    }

    public int getServerPort()
    {
        // Returns -1 before the first onResume has created the server.
        if (server != null)
        {
            return server.getListeningPort();
        }
        return -1;
    }

    public String getServerHostname()
    {
        if (server != null)
        {
            return server.getHostname();
        }
        return null;
    }

    @Override
    protected void onResume()
    {
        // Each lifecycle override fires the -ING event before super and the -ED event after it, so
        // listeners see both sides of the framework call.
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.RESUMING, null);
        super.onResume();
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.RESUMED, null);
        try
        {
            // The server is created lazily and reused on later resumes; it is started only if it
            // has not been started yet, and an IOException is only logged.
            if (server == null)
            {
                server = new CustomNanoHTTPD(HOSTNAME, PORT);
            }
            if (!server.wasStarted())
            {
                server.start();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart()
    {
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.RESTARTING, null);
        super.onRestart();
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.RESTARTED, null);
    }

    @Override
    protected void onStart()
    {
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.STARTING, null);
        super.onStart();
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.STARTED, null);
    }

    @Override
    protected void onPause()
    {
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.PAUSING, null);
        super.onPause();
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.PAUSED, null);
    }

    @Override
    protected void onStop()
    {
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.STOPPING, null);
        super.onStop();
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.STOPPED, null);
    }

    @Override
    public void onDestroy()
    {
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.DESTROYING, null);
        super.onDestroy();
        ActivityLifeCyclePublisher.fireEvent(this, LifeCycleType.DESTROYED, null);
        // The server is stopped only here, so it keeps running while the activity is paused or
        // stopped.
        if (server != null)
        {
            server.stop();
        }
    }
}
