package de.zalreno.android.commons.component;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import de.zalreno.android.commons.util.StringUtils;

/**
 * The <class>Components</class> implement a very simple mechanism for getting component instances by class names.
 * 
 * It also supports a simple dependency injection where members are annotated with <code>@Inject</code> for
 * fields or methods. In this case all members will be resolved as dependencies and the declared menber or method will
 * be called to inject the instance.
 */
public final class Components {
	/** The components singleton.*/
	private static Components instance;

	/** Tag used for logging purpose.*/
	private static final String TAG = "Components";
	
	/** The component registry.*/
	private Injector mInjector = new Injector(new ComponentBinder());
	
	
	/**
	 * Get the singleton instance of this class.
	 * 
	 * @return The singleton instance.
	 */
	public static synchronized Components getComponents() {
		// Created lazily on first use, with an initial empty registry.
		if (null == instance) {
			instance = new Components();
		}
		
		return instance;
	}
	
	/**
	 * Creates a new Components.
	 */
	private Components() {
	}
	
	/**
	 * Returns the components initialized component binder.
	 * 
	 * @return The components binder.
	 */
	public ComponentBinder getBinder() {
		// Returns the binder of the current injector. After initComponentRegistry, a binder
		// fetched earlier still points to the old registry.
		return mInjector.getComponentBinder();
	}
	
	/**
	 * Returns an instance of a class from the components registry using the default qualifier.
	 * 
	 * @param <T> The return type of the component.
	 * @param aClass The component class
	 * 
	 * @return The instance resolved from the class.
	 * 
	 * @throws ComponentException If the instance of the given component could not be resolved.
	 * @throws IllegalArgumentException If <code>aClass</code> is <code>null</code>.
	 */
	public <T> T getInstance(final Class<T> aClass)
		throws IllegalArgumentException, ComponentException {
		return getInstance(ComponentBinder.DEFAULT_QUALIFIER, aClass);
	}
	
	/**
	 * Returns a (qualified) instance of a class from the components registry.
	 * 
	 * @param <T> The return type of the component.
	 * @param aQualifier The qualifier for requesting a specific instance.
	 * @param aClass The component class.
	 * 
	 * @return The instance resolved from the class.
	 * 
	 * @throws ComponentException If the instance of the given component could not be resolved.
	 * @throws IllegalArgumentException If <code>aClass</code> or <code>aQualifier</code> is <code>null</code>.
	 */
	public <T> T getInstance(final String aQualifier, final Class<T> aClass)
		throws ComponentException {
		// The null checks run outside the try, so they surface as IllegalArgumentException rather
		// than being wrapped.
		if (aQualifier == null) {
			throw new IllegalArgumentException("The qualifier is null.");
		}
		
		if (aClass == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Get component: " + aClass + (StringUtils.isEmpty(aQualifier) ? "" : "#" + aQualifier));
		}
		
		try {
			// Every failure from the injector, including ComponentException, is rethrown as a
			// ComponentException with the original as its cause.
			return mInjector.getInstance(aQualifier, aClass);
		}
		catch (Exception ex) {
			throw new ComponentException("Error while resolving instance for '" + aClass  + "'.", ex);
		}
	}
	
	/**
	 * Injects components into an object.
	 * 
	 * @param aObject The object the components shall be injected into.
	 * 
	 * @throws ComponentException If the components could not be injected.
	 * @throws IllegalArgumentException If <code>aObject</code> is <code>null</code>.
	 */
	public void inject(final Object aObject)
		throws IllegalArgumentException, ComponentException {
		if (aObject == null) {
			throw new IllegalArgumentException("The object is null.");
		}
		
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Inject components into object: " + aObject);
		}
		
		try {
			mInjector.inject(aObject);
		}
		catch (Exception ex) {
			throw new ComponentException("Error while injecting components into object '" + aObject  + "'.", ex);
		}
	}
	
	
	/**
	 * Initializes the component registry from Android string resources.
	 * 
	 * @param aApp The current application.
	 * @param aComponentsListID The ID of the <b>string-array</b> in the Android resource file holding
	 * 		all component names.
	 * 
	 * @throws ComponentException If the component registry could not be initialized.
	 */
	public synchronized void initComponentRegistry(final Application aApp, final int aComponentsListID)
		throws ComponentException {
		// Start with a fresh registry.
		final ComponentBinder componentBinder = new ComponentBinder();
		
		try {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Initializing component registry");
			}
			
			//
			// Load component configuration.
			//
			final ClassLoader classLoader = Components.class.getClassLoader();
			
			final Resources res = aApp.getResources();
			final String[] compNames = res.getStringArray(aComponentsListID);
			
			Class<?> curCls;
			
			for (String curName : compNames) {
				// Names must be fully qualified class names loadable by this class's loader. A
				// missing class aborts the whole initialization.
				curCls = classLoader.loadClass(curName);
				
				componentBinder.bind(curCls);
			}
			
			// Bind application.
			componentBinder.bindObject(Application.class, aApp);
			
			// The injector is replaced only after every bind succeeded. On any failure the
			// previous registry stays active.
			mInjector = new Injector(componentBinder);
			
			Log.i(TAG, "Components initialized");
		}
		catch (Exception ex) {
			// Wraps ClassNotFoundException, missing resources and binding conflicts alike.
			throw new ComponentException("Error while creating component registry.", ex);
		}
	}
}
