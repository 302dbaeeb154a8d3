/*
 * Sets up the shared Components registry at application start from the array resource
 * "tommy_internal_ComponentDef", before TommyActivity looks up Configuration through it.
 */
package de.zalreno.android.cordova.app;

import android.app.Application;

import de.zalreno.android.commons.component.Components;

public class TommyApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        final Components components = Components.getComponents();
        final int resourceId = getResources().getIdentifier("tommy_internal_ComponentDef", "array", getApplicationInfo().packageName);
        components.initComponentRegistry(this, resourceId);
    }
}
