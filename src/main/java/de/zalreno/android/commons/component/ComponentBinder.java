package de.zalreno.android.commons.component;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Registry of components, keyed by target class name and qualifier, with one ComponentInfo per
 * key. When several definitions share a key, the one with the highest API version that does not
 * exceed the device SDK level wins. Equal versions throw.
 */
public final class ComponentBinder {
	public static final String DEFAULT_QUALIFIER = "";

	/** Tag used for logging purpose.*/
	private static final String TAG = "Components";

	/** Component registry containing all loaded components.*/
	private final HashMap<String, ComponentInfo<?>> mComponents = new HashMap<String, ComponentInfo<?>>();
	
	/** Cache holding instantiated singleton components.*/
	private final WeakHashMap<ComponentInfo<?>, Object> mComponentCache = new WeakHashMap<ComponentInfo<?>, Object>();
	
	
	/**
	 * Creates a new ComponentBinder.
	 */
	ComponentBinder() {
	}
	
	/**
	 * Registers a component utilizing the simple and qualified name of the given component.
	 * 
	 * @param aCompClass The component to be bound.
	 * 
	 * @param <I> The component's type.
	 * 
	 * @return The component's <code>ComponentInfo</code> registered for the given qualifier.
	 * 
	 * @throws IllegalArgumentException If <code>aCompClass</code> is <code>null</code>.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <I> ComponentInfo<I> bind(final Class<I> aCompClass)
		throws IllegalArgumentException, ComponentException {
		if (aCompClass == null) {
			throw new IllegalArgumentException("The component class is null.");
		}

		final String qualifier = getQualifier(aCompClass);
		final boolean isSingleton = isSingleton(aCompClass);
		final int apiVersion = getApiVersion(aCompClass);
		final HashSet<Class<I>> targets = getTargetClasses(aCompClass);
		
		ComponentInfo<I> result = null;
		
		// Only the first target creates the ComponentInfo. The other targets share that same
		// object, so a singleton is cached once and returned for every target. The set's iteration
		// order does not matter for this reason.
		for (Class<I> curTarget : targets) {
			if (result == null) {
				result = bind(curTarget, qualifier, aCompClass, isSingleton, apiVersion);
			}
			else {
				bindComponent(curTarget, result);
			}
		}
		
		// Never null, because getTargetClasses always includes aCompClass itself.
		return result;
	}
	
	/**
	 * Registers a component utilizing the simple or qualified name of the given component.
	 * 
	 * @param <T> The component's api type.
	 * @param <I> The component's implementation type.
	 * 
	 * @param aTargetCls The target class. Must never be <code>null</code>.
	 * @param aCompClass The implementation class of the target class.
	 * 
	 * @throws IllegalArgumentException If the given target- or component class is <code>null</code>.
	 */
	public <T, I extends T> ComponentInfo<I> bind(final Class<T> aTargetCls, final Class<I> aCompClass)
		throws IllegalArgumentException, ComponentException {
		if (aCompClass == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		return bind(aTargetCls, getQualifier(aCompClass), aCompClass, isSingleton(aCompClass), getApiVersion(aCompClass));
	}
	
	/**
	 * Registers a component utilizing the simple or qualified name of the given component.
	 * 
	 * @param <T> The component's api type.
	 * @param <I> The component's implementation type.
	 * 
	 * @param aTargetCls The target class. Must never be <code>null</code>.
	 * @param aCompClass The implementation class of the target class.
	 * @param aIsSingleton Flag indicating, whether this component should be instantiated once or not.
	 * 
	 * @throws IllegalArgumentException If the given target- or component class is <code>null</code>.
	 */
	public <T, I extends T> ComponentInfo<I> bind(final Class<T> aTargetCls, final Class<I> aCompClass,
			boolean aIsSingleton)
		throws IllegalArgumentException, ComponentException {
		if (aCompClass == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		return bind(aTargetCls, getQualifier(aCompClass), aCompClass, aIsSingleton, getApiVersion(aCompClass));
	}
	
	/**
	 * Registers a component using the given qualifier.
	 * 
	 * @param <T> The component's api type.
	 * @param <I> The component's implementation type.
	 * 
	 * @param aTargetCls The target class. Must never be <code>null</code>.
	 * @param aQualifier the internal qualifier name.
	 * @param aCompCls The implementation class of the target class
	 * 
	 * @throws IllegalArgumentException If the given target- or component class is <code>null</code>.
	 */
	public <T, I extends T> ComponentInfo<I> bind(final Class<T> aTargetCls,
			final String aQualifier, final Class<I> aCompCls)
		throws IllegalArgumentException, ComponentException {
		if (aCompCls == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		return bind(aTargetCls, aQualifier, aCompCls, isSingleton(aCompCls), getApiVersion(aCompCls));
	}
	
	/**
	 * Registers a component using the given qualified name.
	 * 
	 * @param <T> The component's api type.
	 * @param <I> The component's implementation type.
	 * 
	 * @param aTargetCls The target class. Must never be <code>null</code>.
	 * @param aQualifier the internal qualifier name.
	 * @param aCompCls The implementation class of the target class
	 * @param aIsSingleton Flag indicating, whether this component should be instantiated once or not.
	 * 
	 * @throws IllegalArgumentException If the given target- or component class is <code>null</code>.
	 */
	public <T, I extends T> ComponentInfo<I> bind(final Class<T> aTargetCls,
			final String aQualifier, final Class<I> aCompCls,
			final boolean aIsSingleton)
		throws IllegalArgumentException, ComponentException {
		if (aCompCls == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		// The singleton flag comes from the caller, while the API version is still read from the
		// @ApiVersion annotation.
		final ComponentInfo<I> compInfo = new ComponentInfo<I>(aQualifier, aCompCls, aIsSingleton, getApiVersion(aCompCls));
		
		return bindComponent(aTargetCls, compInfo);
	}
	
	/**
	 * Registers a component utilizing its compatible api version.
	 * 
	 * @param <T> The component's api type.
	 * @param <I> The component's implementation type.
	 * 
	 * @param aTargetCls The target class. Must never be <code>null</code>.
	 * @param aCompClass The implementation class of the target class.
	 * @param aApiVersion The compatible API version.
	 * 
	 * @throws IllegalArgumentException If the given target- or component class is <code>null</code>.
	 */
	public <T, I extends T> ComponentInfo<I> bind(final Class<T> aTargetCls, final Class<I> aCompClass, final int aApiVersion)
		throws IllegalArgumentException, ComponentException {
		if (aCompClass == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		return bind(aTargetCls, getQualifier(aCompClass), aCompClass, isSingleton(aCompClass), aApiVersion);
	}
	
	/**
	 * Registers a component utilizing its compatible api version.
	 * 
	 * @param <T> The component's api type.
	 * @param <I> The component's implementation type.
	 * 
	 * @param aTargetCls The target class. Must never be <code>null</code>.
	 * @param aCompCls The implementation class of the target class.
	 * @param aIsSingleton Flag indicating, whether this component should be instantiated once or not.
	 * @param aApiVersion The compatible API version.
	 * 
	 * @throws IllegalArgumentException If the given target- or component class is <code>null</code>.
	 */
	public <T, I extends T> ComponentInfo<I> bind(final Class<T> aTargetCls, final Class<I> aCompCls,
			final boolean aIsSingleton,
			final int aApiVersion)
		throws IllegalArgumentException, ComponentException {
		if (aCompCls == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		return bind(aTargetCls, getQualifier(aCompCls), aCompCls, aIsSingleton, aApiVersion);
	}

	/**
	 * Registers a component.
	 * 
	 * @param <T> The component's api type.
	 * @param <I> The component's implementation type.
	 * 
	 * @param aTargetCls The target class. Must never be <code>null</code>.
	 * @param aQualifier the internal qualifier name.
	 * @param aCompCls The implementation class of the target class.
	 * @param aIsSingleton Flag indicating, whether this component should be instantiated once or not.
	 * @param aApiVersion The compatible API version.
	 * 
	 * @throws IllegalArgumentException If the given target- or component class is <code>null</code>.
	 */
	public <T, I extends T> ComponentInfo<I> bind(final Class<T> aTargetCls, final String aQualifier,
			final Class<I> aCompCls,
			final boolean aIsSingleton,
			final int aApiVersion)
		throws IllegalArgumentException, ComponentException {
		// A null target class is rejected in bindComponent, and a null qualifier or component
		// class in the ComponentInfo constructor.
		final ComponentInfo<I> compInfo = new ComponentInfo<I>(aQualifier, aCompCls, aIsSingleton, aApiVersion);
		
		return bindComponent(aTargetCls, compInfo);
	}
	
	/**
	 * Registers a component.
	 * 
	 * @param <T> The component's api type.
	 * @param <I> The component's implementation type.
	 * 
	 * @param aTargetCls The target class. Must never be <code>null</code>.
	 * @param aCompInfo The implemented component to be bound.
	 * 
	 * @throws IllegalArgumentException If <code>aTargetCls</code> or <code>aCompInfo</code> is <code>null</code>.
	 * @throws ComponentException If there is already a component bound for the given target class and qualifier
	 * 		with the same API version.
	 */
	public <T, I extends T> ComponentInfo<I> bindComponent(final Class<T> aTargetCls,
			final ComponentInfo<I> aCompInfo)
		throws IllegalArgumentException, ComponentException {
		if (aTargetCls == null) {
			throw new IllegalArgumentException("The class is null.");
		}
		
		if (aCompInfo == null) {
			throw new IllegalArgumentException("The component info is null.");
		}
		
		// A component needing a newer SDK than the device is not registered. The same info is
		// still returned, so the return value does not tell whether binding happened; use find to
		// check.
		if (aCompInfo.getApiVersion() > Build.VERSION.SDK_INT) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Ignore component definition '" + aCompInfo.toString() +
					"' because of incompatible API version. Maximum allowed is: " + Build.VERSION.SDK_INT);
			}
			
			return aCompInfo;
		}
		
		// For example, target com.example.Foo with qualifier "main" gives "com.example.Foo@main".
		final String regName = getRegistryKey(aTargetCls, aCompInfo.getQualifier());

		//
		// Add to registry.
		//
		synchronized (mComponents) {
			final ComponentInfo<?> registered = mComponents.get(regName);

			if (registered != null) {
				// Equal versions are ambiguous. Binding the same class twice under one key with
				// the same version also throws.
				if (registered.getApiVersion() == aCompInfo.getApiVersion()) {
					throw new ComponentException("Ambiguous component definition for '" +
						aTargetCls + "' found: " + aCompInfo.toString());
				}
				else if (registered.getApiVersion() > aCompInfo.getApiVersion()) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Ignore component definition '" + aCompInfo.toString() +
							"' because of another implementation is better matching: " + registered.toString());
					}
					
					return aCompInfo;
				}
				else {
					// The new definition has a higher version and replaces the old one. For
					// example, registered 9 and new 14 ends with 14.
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Ignore component definition '" + registered.toString() +
							"' because of another implementation is better matching: " + aCompInfo.toString());
					}
				}
			}

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Bind component '" + aTargetCls + "': " + aCompInfo.toString());
			}
			
			mComponents.put(regName, aCompInfo);
		}

		return aCompInfo;
	}
	
	/**
	 * Registers a specific component instance.
	 * 
	 * @param <T> The component's api type.
	 * 
	 * @param aCls The component's registration type.
	 * @param aInstance The instance to be bound.
	 */
	public <T> ComponentInfo<T> bindObject(final Class<T> aCls,
			final T aInstance)
		throws IllegalArgumentException, ComponentException {
		if (aInstance == null) {
			throw new IllegalArgumentException("The component is null.");
		}
		
		// Qualifier and API version are read from the instance's runtime class, not from aCls.
		return bindObject(aCls, getQualifier(aInstance.getClass()), aInstance, getApiVersion(aInstance.getClass()));
	}
	
	/**
	 * Registers a specific component instance.
	 * 
	 * @param <T> The component's api type.
	 * 
	 * @param aCls The component's registration type.
	 * @param aQualifier The qualifier name.
	 * @param aInstance The instance to be bound.
	 */
	public <T> ComponentInfo<T> bindObject(final Class<T> aCls,
			final String aQualifier, final T aInstance)
		throws IllegalArgumentException, ComponentException {
		if (aInstance == null) {
			throw new IllegalArgumentException("The component is null.");
		}
		
		return bindObject(aCls, aQualifier, aInstance, getApiVersion(aInstance.getClass()));
	}
	
	/**
	 * Registers a specific component instance utilizing its compatible api version.
	 * 
	 * @param <T> The component's api type.
	 * 
	 * @param aCls The component's registration type.
	 * @param aInstance The instance to be bound.
	 * @param aApiVersion The compatible API version.
	 */
	public <T> ComponentInfo<T> bindObject(final Class<T> aCls,
			final T aInstance, final int aApiVersion)
		throws IllegalArgumentException, ComponentException {
		if (aInstance == null) {
			throw new IllegalArgumentException("The component is null.");
		}
		
		return bindObject(aCls, getQualifier(aInstance.getClass()), aInstance, aApiVersion);
	}
	
	/**
	 * Registers a specific component instance utilizing its compatible api version.
	 * 
	 * @param <T> The component's api type.
	 * 
	 * @param aCls The component's registration type.
	 * @param aQualifier The qualifier name.
	 * @param aInstance The instance to be bound.
	 * @param aApiVersion The compatible API version.
	 */
	@SuppressWarnings("unchecked")
	public <T> ComponentInfo<T> bindObject(final Class<T> aCls,
			final String aQualifier, final T aInstance, final int aApiVersion)
		throws IllegalArgumentException, ComponentException {
		if (aInstance == null) {
			throw new IllegalArgumentException("The component is null.");
		}
		
		// Instances are always bound as singletons. The bind call may still be rejected for API
		// version or lose to a higher version.
		final ComponentInfo<T> compInfo =
			bind(aCls, aQualifier, (Class<T>)aInstance.getClass(), true, aApiVersion);
		
		// If component has not been bound by another instance, put instance to the cache.
		if (compInfo.equals(find(aCls, aQualifier)) == true) {
			setInstance(compInfo, aInstance);
		}
		
		return compInfo;
	}
	
	/**
	 * Removes a component using the class of the given component.
	 * 
	 * @param aClass The component's class.
	 * 
	 * @throws IllegalArgumentException If <code>aClass</code> is <code>null</code>.
	 */
	public void unbind(final Class<?> aClass)
		throws IllegalArgumentException {
		// Removes only the entry bound under the default qualifier.
		unbind(aClass, DEFAULT_QUALIFIER);
	}
	
	/**
	 * Removes a component using the class of the given component and a qualifier.
	 * 
	 * @param aClass The component's class.
	 * @param aQualifier The qualified name.
	 * 
	 * @throws IllegalArgumentException If <code>aClass</code> or <code>aQualifier</code> is <code>null</code>.
	 */
	public void unbind(final Class<?> aClass, final String aQualifier)
		throws IllegalArgumentException {
		if (aClass == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		if (aQualifier == null) {
			throw new IllegalArgumentException("The qualifier is null.");
		}
		
		final String regName = getRegistryKey(aClass, aQualifier);
		
		synchronized (mComponents) {
			// The cache is not cleared here. Its entry lasts only while the removed ComponentInfo
			// is still reachable elsewhere.
			final ComponentInfo<?> component = mComponents.remove(regName);
			
			if (component != null && Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Unbind component: " + component.toString());
			}
		}
	}
	
	/**
	 * Resolves a component from the application's component registry.
	 * 
	 * @param <T> The component's api type.
	 * 
	 * @param aCls The component's registration type.
	 * 
	 * @return The resolved <code>ComponentInfo</code>, <code>null</code> if no such component is registered.
	 * 
	 * @throws IllegalArgumentException If <code>aCls</code> is <code>null</code>.
	 */
	public <T> ComponentInfo<T> find(final Class<T> aCls)
			throws IllegalArgumentException {
		return find(aCls, DEFAULT_QUALIFIER);
	}
	
	/**
	 * Resolves a component from the application's component registry.
	 * 
	 * @param <T> The component's api type.
	 * 
	 * @param aCls The component's registration type.
	 * @param aQualifier The qualified name.
	 * 
	 * @return The resolved <code>ComponentInfo</code>, <code>null</code> if no such component is registered.
	 * 
	 * @throws IllegalArgumentException If <code>aCls</code> or <code>aQualifier</code> is <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public <T> ComponentInfo<T> find(final Class<T> aCls, final String aQualifier)
		throws IllegalArgumentException {
		if (aCls == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		if (aQualifier == null) {
			throw new IllegalArgumentException("The qualifier is null.");
		}
		
		final String regName = getRegistryKey(aCls, aQualifier);
		
		synchronized (mComponents) {
			// mComponents is guarded by its own monitor, while the instance cache is guarded by
			// this binder's monitor; the two locks are never held together.
			return (ComponentInfo<T>)mComponents.get(regName);
		}
	}
	
	/**
	 * Returns the component instance of the given <code>ComponentInfo</code> if available.
	 * 
	 * @param aCompInfo The component info.
	 * 
	 * @return The bound component, <code>null</code> if no instance is cached.
	 * 
	 * @throws IllegalArgumentException If component info is <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T findInstance(final ComponentInfo<T> aCompInfo)
		throws IllegalArgumentException {
		if (aCompInfo == null) {
			throw new IllegalArgumentException("The component info is null.");
		}
		
		final Object component = mComponentCache.get(aCompInfo);
		
		// A Context stored through a WeakReference reads as null once collected, the same as a
		// missing entry.
		if (component instanceof WeakReference<?>) {
			return (T)((WeakReference<?>)component).get();
		}
		else {
			return (T)component;
		}
	}
	
	<T, I extends T> void cacheInstance(final ComponentInfo<I> aCompInfo,
			final T aInstance) {
		// Non-singleton components are never cached.
		if (aCompInfo.isSingleton() == true) {
			setInstance(aCompInfo, aInstance);
		}
	}
	
	/**
	 * Sets a component instance for a given component info. <code>Context</code>s are managed with <code>WeakReference</code>s.
	 * 
	 * @param aCompInfo The <code>ComponentInfo</code>.
	 * @param aInstance The component instance.
	 */
	private synchronized <T, I extends T> void setInstance(final ComponentInfo<I> aCompInfo, final T aInstance) {
		// Contexts are held weakly so the cache does not keep activities alive. Other instances
		// are held strongly for as long as their key lives.
		final Object component = aInstance instanceof Context
			? new WeakReference<T>(aInstance)
			: aInstance;
		
		mComponentCache.put(aCompInfo, component);
	}

	/**
	 * Gets the qualifier of a component. If the component class is not annotated by {@link Named}
	 * the default empty qualifier is returned.
	 * 
	 * @param aCompClass The component class.
	 * 
	 * @return The qualifier of the component class.
	 */
	private String getQualifier(final Class<?> aCompClass) {
		final Named compAnnotation = aCompClass.getAnnotation(Named.class);
		
		if (compAnnotation == null) {
			return DEFAULT_QUALIFIER;
		}
		else {
			return compAnnotation.value();
		}
	}
	
	/**
	 * Gets a flag indicating whether a component is annotated by {@link Singleton}.
	 * 
	 * @param aCompClass The component class.
	 * 
	 * @return <code>true</code> if the class is annotated by <code>@Singleton</code>, else <code>false</code>.
	 */
	private boolean isSingleton(final Class<?> aCompClass) {
		return aCompClass.isAnnotationPresent(Singleton.class);
	}
	
	/**
	 * Gets the compatible API version specified for the given component.
	 * 
	 * @param aCompClass The component class.
	 * 
	 * @return The compatible API version. The default version is <code>0</code>.
	 */
	private int getApiVersion(final Class<?> aCompClass) {
		final ApiVersion versionAnnotation = aCompClass.getAnnotation(ApiVersion.class);
		
		if (versionAnnotation == null) {
			// Version 0 makes the component compatible with every device, since SDK_INT is always
			// at least 1.
			return 0;
		}
		else {
			return versionAnnotation.value();
		}
	}
	
	/**
	 * Gets the target classes of a component. This method also checks, whether the direct or implemented target
	 * classes of a component are assignable by the component class.
	 * 
	 * @param aCompClass The component class.
	 * 
	 * @return A <code>HashSet</code> of all target classes of the given component, never <code>null</code>.
	 * 
	 * @throws ComponentException If the given component does not have applicable target properties.
	 */
	@SuppressWarnings("unchecked")
	private <T> HashSet<Class<T>> getTargetClasses(final Class<T> aCompClass) {
		final HashSet<Class<T>> result = new HashSet<Class<T>>();
		
		final Component comp = aCompClass.getAnnotation(Component.class);
		
		if (comp != null) {
			result.addAll(Arrays.asList((Class<T>[])comp.value()));
			
			for (Class<T> curTarget : result) {
				// Declared targets are checked before anything is bound, so an invalid definition
				// registers nothing.
				if (curTarget.isAssignableFrom(aCompClass) == false) {
					throw new ComponentException("Invalid component definition: '" +
						aCompClass + "' is not assignable to '" + curTarget + "'.");
				}
			}
		}
		
		// The component's own class is always a target; the set removes it if it was also listed
		// explicitly.
		result.add(aCompClass);
		
		return result;
	}
	
	/**
	 * Creates the key of registered components in {@link #mComponents}.
	 * 
	 * @param aClass The component class.
	 * @param aQualifier The qualifier of the component.
	 * 
	 * @return The key of a registered component.
	 */
	private String getRegistryKey(final Class<?> aClass, final String aQualifier) {
		// The '@' separator ties the class name to the qualifier, as in "com.example.Foo@main".
		return aClass.getName() + '@' + aQualifier;
	}
}
