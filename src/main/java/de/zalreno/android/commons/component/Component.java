package de.zalreno.android.commons.component;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>@Component</code> annotation defines a component. Components qualified by this annotation are
 * registered as an implementation of the referenced target class or interface(s) by the {@link ComponentBinder}.
 * 
 * A few examples:
 * 
 * <pre>
 *	// The 'AbstractExceptionHandler' is referenced for the 'IExceptionHandler' type.
 *	&#064;Component(IExceptionHandler.class)
 *	public abstract class AbstractExceptionHandler
 *		implements IExceptionHandler {
 *		...
 *	}
 *	
 *	// The component 'PTExceptionHandler' is referenced for the 'IExceptionHandler' type and
 *  // the 'LocalExceptionHandler' type.
 *	&#064;Component({ IExceptionHandler.class, LocalExceptionHandler.class })
 *	public class PTExceptionHandler
 *	    extends AbstractExceptionHandler {
 *		...
 *	}
 *	
 *	// In conjunction with an abstract class, marking it as <code>Component</code> has a simulare
 *  // effect like marking the class as an interface. That is, the class itself is not a result of
 *  // a component lookup but one of the classes extending it.
 *	&#064;Component
 *	public abstract class AbstractExceptionHandler
 *	    implements IExceptionHandler {
 *			...
 *	}
 *
 *	// Lastly, we have marked non-abstract classes as <code>Component</code>. When components are
 *  // looked up, e.g. on the android application context, it could be both the implementation class  
 *  // that is returned or the class which is implementing the class or interface.
 *	&#064;Component
 *	public class PTExceptionHandler 
 *	    implements IExceptionHandler {
 *			...
 *	}
 * </pre>
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Component {
	/**
	 * Empty by default, which binds the component only under its own class. Every listed class
	 * must be assignable from the annotated class, or ComponentBinder.bind throws
	 * ComponentException. The annotation needs runtime retention because it is read through
	 * reflection.
	 */
	Class<?>[] value() default {};
}
