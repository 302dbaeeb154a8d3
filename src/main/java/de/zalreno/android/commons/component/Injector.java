/*
 * Builds components and fills their injection points by reflection, using a ComponentBinder to
 * look up the component description for a type and qualifier and to hold created instances. The
 * public entry points either resolve a new or existing component or inject into an object the
 * caller already has. Both pass a fresh stack of implementation classes down every nested
 * resolution. A component is created through its single Inject constructor or its no-argument
 * constructor, and then its Inject fields and public Inject setters are filled the same way,
 * recursively. The stack makes a chain that returns to a class still being built fail with a
 * ComponentException rather than recurse without end.
 */
package de.zalreno.android.commons.component;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Accessor for fetching component instances.
 * 
 */
final class Injector
{
  private final ComponentBinder mBinder;
  
  Injector(ComponentBinder binder)
  {
    mBinder = binder;
  }

  public ComponentBinder getComponentBinder()
  {
    return mBinder;
  }
  
  /**
   * Returns the instance of the component which is annotated with 
   * the specified qualifier and the specified type.
   * 
   * @param qualifier The qualifier.
   * @param type The available component type.
   * @return The instance.
   * @throws ComponentException Thrown, if the creation of the component
   * was failed.
   */
  @SuppressWarnings("unchecked")
  public <T> T getInstance(String qualifier, Class<T> type) 
      throws ComponentException
  {
    try
    {
      // Each call starts with an empty stack, so cycle detection covers only this one resolution.
      // Any exception is wrapped again here, including a ComponentException raised during
      // resolution.
      return (T) resolveInstance(type, qualifier, new Stack<Class<?>>());
    }
    catch (Exception ex)
    {
      throw new ComponentException("Unable to instantiate component: "
          + ex.getMessage(), ex);
    }
  }
  
  /**
   * Injects fields and methods within the specified instance.
   * 
   * @param instance The instance to be injected.
   * @throws ComponentException Thrown, if the injection failed
   * for any reason.
   */
  public void inject(Object instance) throws ComponentException
  {
    try
    {
      // Fields and setters share one stack. The target object's class is never pushed, because
      // only classes created by createInstance are.
      Stack<Class<?>> stack = new Stack<Class<?>>();
      injectMembers(instance, stack);
      injectSetters(instance, stack);
    }
    catch (Exception ex)
    {
      throw new ComponentException("Unable to inject components: "
          + ex.getMessage(), ex);
    }
  }
  
  private void injectMembers(Object instance, Stack<Class<?>> stack) 
      throws InstantiationException, 
      IllegalAccessException, 
      InvocationTargetException,
      ComponentException
  {
    Class<?> cls = instance.getClass();
    
    // Walks from the runtime class up through its superclasses and stops before Object, because
    // getDeclaredFields sees only the fields declared in one class.
    do
    {
      Field[] fields = cls.getDeclaredFields();
      
      for (Field field : fields)
      {
        // check for final fields.
        if (Modifier.isFinal(field.getModifiers()))
          continue;
        
        // Access must be opened before the get below, which also reads private fields. A field
        // that already holds a value is left as it is.
        field.setAccessible(true); 
        
        // check of already injected.
        if (field.get(instance)!= null)
          continue;
        
        if (!field.isAnnotationPresent(Inject.class))
          continue;
        
        Class<?> fieldType = field.getType();
        Named nameAnnotation = field.getAnnotation(Named.class);
        // Without Named, the empty qualifier is used, so the binder is asked for the unqualified
        // binding.
        String name = nameAnnotation != null 
            ? nameAnnotation.value() : "";
        Object value = resolveInstance(fieldType, name, stack);
        
        field.set(instance, value);
      }
      
      cls = cls.getSuperclass();
    }
    while (!cls.equals(Object.class));
  }
  
  private void injectSetters(Object instance, Stack<Class<?>> stack) 
      throws InstantiationException, 
      IllegalAccessException, 
      InvocationTargetException,
      ComponentException
  {
    Class<?> cls = instance.getClass();
    // getMethods yields only public methods, inherited ones included. Inject methods with no
    // parameters are skipped because there is nothing to resolve.
    Method[] methods = cls.getMethods();
    
    for (Method method : methods)
    {
      if (!method.isAnnotationPresent(Inject.class))
        continue;
    
      Class<?>[] paramTypes = method.getParameterTypes();
      
      if (paramTypes.length <= 0)
        continue;
      
      Annotation[][] paramAnnotation = method.getParameterAnnotations();
      Object[] paramValues = resolveParameterValues(paramTypes, paramAnnotation, stack);
      
      method.setAccessible(true);
      method.invoke(instance, paramValues);
    }
  }
  
  private Object[] resolveParameterValues(
      Class<?>[] paramTypes, Annotation[][] annotations, Stack<Class<?>> stack) 
      throws InstantiationException, IllegalAccessException, 
      InvocationTargetException, ComponentException
  {
    Object[] values = new Object[paramTypes.length];
    
    for (int i = 0; i < paramTypes.length; i++)
    {
      Class<?> c = paramTypes[i];
      String name = null;
      
      // Only the first Named annotation of a parameter counts, and other annotations are ignored.
      // A parameter without Named gets the empty qualifier.
      for (Annotation annotation : annotations[i])
      {
        if (annotation.annotationType().equals(Named.class))
        {
          name = ((Named)annotation).value();
          break;
        }
      }
      
      values[i] = resolveInstance(c, name != null ? name : "", stack);
    }
    
    return values;
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Object resolveInstance(
      Class<?> componentType, String name, Stack<Class<?>> stack) 
          throws InstantiationException, IllegalAccessException, 
          InvocationTargetException, ComponentException
  {
    ComponentInfo info = mBinder.find(componentType, name);
    
    if (info == null)
      throw new ComponentException("No component for '" + componentType 
          + "' and qualifier '" 
          + name + "' found.");
    
    // Do not allow to create a component of the given
    // type while the instance is in generation.
    synchronized (info)
    {
      // check for singleton object.
      Object obj = mBinder.findInstance(info);
      // Locking on the description keeps the lookup of an existing instance and the creation of a
      // new one from interleaving between threads for the same component.
      if (obj != null)
        return obj;
  
      return createInstance(info, stack);
    }
  }
  
  private Object createInstance(
      ComponentInfo<Object> info, Stack<Class<?>> stack) 
          throws InstantiationException, IllegalAccessException, 
          InvocationTargetException, ComponentException
  {
    // Cycles are tracked by implementation class. If A's constructor needs B and B's constructor
    // needs A, the stack holds A then B when A is asked for again, and this check throws.
    Class<? extends Object> implType = info.getComponentClass();
    
    // check for circular dependency injection.
    if (stack.contains(implType))
      throw new ComponentException("Circular dependency injection for component '" 
          + implType + "'.");

    Constructor<?> constructor = null;
    
    // At most one declared constructor may carry Inject, and a second one throws. With none, the
    // declared no-argument constructor is used at any visibility.
    for (Constructor<?> c : implType.getDeclaredConstructors())
    {
      if (!c.isAnnotationPresent(Inject.class))
        continue;
      
      if (constructor != null)
        throw new ComponentException("Ambiguous constrcutor definition for component '" 
            + implType 
            + "' (only one constructur with inject annotation expected).");
      
      constructor = c;
    }
    if (constructor == null) try
    {
      constructor = implType.getDeclaredConstructor();
    }
    catch (NoSuchMethodException ex)
    {
      throw new ComponentException("No default constrcutor and no inject annotated constructor" 
          + " available for component '" 
          + implType 
          + "'.", ex);
    }  
    constructor.setAccessible(true);
    
    stack.push(implType);
    
    Object[] paramValues = resolveParameterValues(
        constructor.getParameterTypes(), constructor.getParameterAnnotations(), stack); 
    
    constructor.setAccessible(true);
    
    Object instance = constructor.newInstance(paramValues);
    
    // The new instance is handed to the binder before its members are injected.
    mBinder.cacheInstance(info, instance);
    
    // A singleton is popped before member injection, so a field or setter that leads back to its
    // class passes the cycle check. Other components stay on the stack until their members are
    // done, so such a back reference throws.
    if (info.isSingleton())
      stack.pop();
    
    injectMembers(instance, stack);
    injectSetters(instance, stack);
    
    if (!info.isSingleton())
      stack.pop();
    
    return instance;
  }
}
