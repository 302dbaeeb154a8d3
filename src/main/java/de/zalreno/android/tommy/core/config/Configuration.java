package de.zalreno.android.tommy.core.config;

import android.app.Application;
import android.util.TypedValue;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.TommyRuntimeException;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Configuration values are read from the Android resources of the application.
 * A value is first looked up by its name with the postfix "_" appended; if no
 * such resource exists, the lookup falls back to a parent configuration that
 * uses the plain name.
 */
@Component
@Singleton
public class Configuration {

    /**
     * Null only for the root configuration, where the fallback chain ends.
     */
    private final Configuration mParent;
    private final WeakReference<Application> mApp;
    private final String mKeyPostfix;

    /**
     * Constructor for standard configuration. The application object is obtained by
     * injection.
     *
     * @param aApplication The application object.
     */
    @Inject
    Configuration(final Application aApplication) {
        // Builds a two-level chain: this instance looks up names with "_" appended, and its parent
        // uses the plain name. For example, "timeout" tries "timeout_" first, then "timeout".
        this(aApplication, "_", new Configuration(aApplication, "", null));
    }


    private Configuration(final Application aApplication, final String aKeyPostfix, final Configuration aParent) {
        this.mParent = aParent;
        // Only a weak reference is kept. Once the application is collected, every lookup throws an
        // IllegalStateException.
        this.mApp = new WeakReference<Application>(aApplication);
        this.mKeyPostfix = aKeyPostfix;
    }

    /**
     * Gets the application object.
     *
     * @return The application object.
     * @throws IllegalStateException If the application is not avaialble.
     */
    private Application getCheckedApplication() throws IllegalStateException {
        Application a = this.mApp.get();
        if (a == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }

        return a;
    }

    /**
     * Get the string configuration value that is requested via name.
     *
     * @param aName The name of the string value.
     * @return The configured string.
     * @throws TommyRuntimeException If there is no such value
     *                                        configured.
     */
    public String getString(final String aName) throws TommyRuntimeException {
        int resId = getResourceId(aName, "string");
        // getIdentifier returns 0 when no resource matches, which triggers the fallback to the
        // parent.
        if (resId == 0) {
            // try parents
            if (this.mParent == null) {
                // Thrown only by the root, after both the postfixed and the plain name were
                // missing.
                throw new TommyRuntimeException("No string resource configured: key=" + aName);
            }

            return this.mParent.getString(aName);
        }

        return getCheckedApplication().getResources().getString(resId);
    }

    /**
     * Get the int configuration value that is requested via name.
     *
     * @param aName The name of the int value.
     * @return The configured int.
     * @throws TommyRuntimeException If there is no such value
     *                                        configured.
     */
    public int getInt(final String aName) {
        int resId = getResourceId(aName, "integer");
        if (resId == 0) {
            // try parents
            if (this.mParent == null) {
                throw new TommyRuntimeException("No integer resource configured: key=" + aName);
            }

            return this.mParent.getInt(aName);
        }

        return getCheckedApplication().getResources().getInteger(resId);
    }

    /**
     * Get the boolean configuration value that is requested via name.
     *
     * @param aName The name of the boolean value.
     * @return The configured boolean.
     * @throws TommyRuntimeException If there is no such value
     *                                        configured.
     */
    public boolean getBoolean(final String aName) {
        int resId = getResourceId(aName, "bool");
        if (resId == 0) {
            // try parents
            if (this.mParent == null) {
                throw new TommyRuntimeException("No boolean resource configured: key=" + aName);
            }

            return this.mParent.getBoolean(aName);
        }

        return getCheckedApplication().getResources().getBoolean(resId);
    }

    /**
     * Get the float configuration value that is requested via name.
     *
     * @param aName The name of the float value.
     * @return The configured float.
     * @throws TommyRuntimeException If there is no such value
     *                                        configured.
     */
    public float getFloat(final String aName) {
        // Looked up under the resource type name "fpn"; a resource of another type with the same
        // name is not found here.
        int resId = getResourceId(aName, "fpn");
        if (resId == 0) {
            // try parents
            if (this.mParent == null) {
                throw new TommyRuntimeException("No float resource configured: key=" + aName);
            }

            return this.mParent.getFloat(aName);
        }

        TypedValue value = new TypedValue();
        // The value is resolved through references, so a float that points at another resource
        // still yields a number.
        getCheckedApplication().getResources().getValue(resId, value, true);
        return value.getFloat();
    }

    /**
     * Get a list of string that is configured. The values for the list
     * are configured like the path where the string-array in the XML resource is (array name).
     *
     * @param aName The name of the list.
     * @return The list as found in the configuration file.
     * @throws TommyRuntimeException If there is no such value
     *                                        configured.
     */
    public List<String> getStrings(final String aName) {
        // Shares the "array" type with getIntegers, so the same array name can be read by either
        // method.
        int resId = getResourceId(aName, "array");
        if (resId == 0) {
            // try parents
            if (this.mParent == null) {
                throw new TommyRuntimeException("No string-array resource configured: key=" + aName);
            }

            return this.mParent.getStrings(aName);
        }

        // The list is backed by the resource array and is fixed-size.
        return Arrays.asList(getCheckedApplication().getResources().getStringArray(resId));
    }

    /**
     * Get a list of integers that is configured. The values for the list
     * are configured like the path where the int-array in the XML resource is (array name).
     *
     * @param aName The name of the list.
     * @return The list as found in the configuration file.
     * @throws TommyRuntimeException If there is no such value
     *                                        configured.
     */
    public List<Integer> getIntegers(final String aName) {
        int resId = getResourceId(aName, "array");
        if (resId == 0) {
            // try parents
            if (this.mParent == null) {
                throw new TommyRuntimeException("No int-array resource configured: key=" + aName);
            }

            return this.mParent.getIntegers(aName);
        }

        int[] array = getCheckedApplication().getResources().getIntArray(resId);
        // Unlike getStrings, this returns a new list that callers may modify.
        List<Integer> l = new LinkedList<Integer>();
        for (int i : array) {
            l.add(i);
        }

        return l;
    }

    private int getResourceId(final String aName, final String aTypeName) {
        Application app = getCheckedApplication();
        // The package name is taken from the application, so only that package's resources are
        // searched.
        return app.getResources().getIdentifier(aName + mKeyPostfix, aTypeName, app.getPackageName());
    }

}
