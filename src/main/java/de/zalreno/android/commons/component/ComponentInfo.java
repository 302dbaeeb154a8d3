package de.zalreno.android.commons.component;

import de.zalreno.android.commons.util.StringUtils;

/**
 * Class describing a bound component. Instances of this class can be requested through
 * the {@link ComponentBinder}.
 * 
 * @param <T> The type of the bound component (extends T).
 */
public final class ComponentInfo<T> {
	/** The bound component class.*/
	private final Class<? extends T> mCompCls;
	
	/** The qualifier of the bound component.*/
	private final String mQualifier;
	
	/** Flag indicating, whether the component is bound as singleton or not.*/
	private final boolean mSingleton;
	
	/** The compatible API version.*/
	private final int mApiVersion;
	
	
	/**
	 * Creates a new ComponentInfo.
	 * 
	 * @param aQualifier The component's qualifier, never <code>null</code>.
	 * @param aCompCls The component's implementation class, never <code>null</code>.
	 * @param aSingleton The flag indicating, if a component is bound as singleton.
	 * @param aApiVersion The component's compatible API version.
	 * 
	 * @throws IllegalArgumentException If the qualifier or the component class is <code>null</code>.
	 */
	ComponentInfo(final String aQualifier, final Class<? extends T> aCompCls,
			final boolean aSingleton, final int aApiVersion)
		throws IllegalArgumentException {
		// Overloads that take an explicit qualifier fail here on null.
		if (aQualifier == null) {
			throw new IllegalArgumentException("Components qualifier is null.");
		}
		
		if (aCompCls == null) {
			throw new IllegalArgumentException("The component class is null.");
		}
		
		mQualifier = aQualifier;
		mCompCls = aCompCls;
		mSingleton = aSingleton;
		mApiVersion = aApiVersion;
	}
	
	/**
	 * Returns the qualifier assigned to the bound component.
	 * 
	 * @return The qualifier.
	 */
	public String getQualifier() {
		return mQualifier;
	}
	
	/**
	 * Returns the implementation class of the bound component.
	 * 
	 * @return The component class.
	 */
	public Class<? extends T> getComponentClass() {
		return mCompCls;
	}
	
	/**
	 * Returns the flag indicating, whether the bound component has been bound as singleton or not.
	 * 
	 * @return The singleton flag.
	 */
	public boolean isSingleton() {
		return mSingleton;
	}
	
	/**
	 * Returns the component's compatible API version.
	 * 
	 * @return The API version.
	 */
	public int getApiVersion() {
		return mApiVersion;
	}
	
	/**
	 * equals and hashCode are not overridden. Two infos with identical fields are distinct keys in
	 * the binder's cache and in its registry comparison.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(mCompCls);
		sb.append('@').append("Api").append(mApiVersion);
		
		// The qualifier is appended only when not blank. For example, class com.example.Foo,
		// version 14 and qualifier "main" give "class com.example.Foo@Api14#main".
		if (StringUtils.isBlank(mQualifier) == false) {
			sb.append('#');
			sb.append(mQualifier);
		}
		
		return sb.toString();
	}
}
