package rs.lib.animation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rs.lib.Logger;

/**
 * Animates one property of the object.
 */
public abstract class PropertyValuesHolder extends AnimatorBase {
    protected Object target;

    private String propertyName;
    private Class valueType = Float.class;

    protected Object[] args = new Object[1];

    protected java.lang.reflect.Method setter = null;
    protected java.lang.reflect.Method getter = null;

    static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public PropertyValuesHolder(Object target, String propertyName, Class type) {
        this.target = target;
        this.propertyName = propertyName;
        valueType = type;
        setupSetter(target.getClass());
        setupGetter(target.getClass());
    }

    // Parameter types tried in order when looking for a setter of the given value type.
    private static Class[] floatTypes = { float.class, Float.class, double.class,
            int.class, Double.class, Integer.class };
    private static Class[] intTypes = { int.class, Integer.class, float.class,
            double.class, Float.class, Double.class };
    private static Class[] doubleTypes = { double.class, Double.class, float.class,
            int.class, Float.class, Integer.class };

    /**
     * A null match means a no-arg getter; otherwise a one-argument setter is looked up. Public
     * methods are tried first, then declared non-public ones, which are made accessible.
     */
    private Method findMethod(Class target, String prefix, Class match) {
        String methodName = buildMethodName(prefix, propertyName);
        Method method = null;
        if(match == null) {
            try {
                method = target.getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // Check to see if a private or protected method with the matching name exists.
                // If so, use it instead, but also set accessible to true to be able to invoke
                // it with a non-public class
                try {
                    method = target.getDeclaredMethod(methodName);
                    method.setAccessible(true);
                } catch (NoSuchMethodException e2) {
                    // Just fail here with the no-arg version message since it's the simplest
                    Logger.logSevere("PropertyValuesHolder, Couldn't find no-arg method for property " +
                            propertyName + ": " + e);
                }
            }
            return method;

        } else {
            Class [] args = new Class[1];
            Class typeVariants[];
            if (valueType.equals(Float.class)) {
                typeVariants = floatTypes;
            } else if (valueType.equals(Integer.class)) {
                typeVariants = intTypes;
            } else if (valueType.equals(Double.class)) {
                typeVariants = doubleTypes;
            } else {
                typeVariants = new Class[1];
                typeVariants[0] = valueType;
            }
            // The first parameter type that matches wins, in the order given by the variants
            // array. valueType is then updated to that type.
            for (Class type : typeVariants) {
                args[0] = type;
                try {
                    method = target.getMethod(methodName, args);
                    valueType = type;
                    return method;
                } catch (NoSuchMethodException e) {
                    // Check to see if a private or protected method with the matching name exists.
                    // If so, use it instead, but also set accessible to true to be able to invoke
                    // it with a non-public class
                    try {
                        method = target.getDeclaredMethod(methodName,args);
                        method.setAccessible(true);
                        valueType = type;
                        return method;
                    } catch (NoSuchMethodException e2) {
                        // Keep trying other types
                    }
                }
            }
        }
        Logger.logSevere("PropertyValuesHolder, Couldn't find setter/getter for property " +
                    propertyName + " with value type "+ valueType);

        return method;
    }

    /**
     * Example: "set" and "width" give "setWidth". A null or empty name gives the bare prefix.
     */
    static String buildMethodName(String prefix, String propertyName) {
        if(propertyName == null || propertyName.length() == 0) return prefix;
        return prefix + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
    }

    // Cache the found methods per class and property name.
    private Method findCachedMethod(Class target, final HashMap<Class, HashMap<String, Method>> methodMap, String prefix, Class match) {
        Method method = null;
        try {
            lock.writeLock().lock();
            HashMap<String, Method> methods = methodMap.get(target);
            if (methods != null) {
                method = methods.get(propertyName);
            }
            if (method == null) {
                method = findMethod(target, prefix, match);
                if (methods == null) {
                    methods = new HashMap<>();
                    methodMap.put(target, methods);
                }
                methods.put(propertyName, method);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return method;
    }

    // Static caches shared across holders, so that the expensive reflection
    // is done only once per class and property.
    private static final HashMap<Class, HashMap<String, Method>> setterCache =
            new HashMap< Class, HashMap<String, Method> >();
    private static final HashMap<Class, HashMap<String, Method>> getterCache =
            new HashMap< Class, HashMap<String, Method> >();

    /**
     * Uses valueType as the match, so the setter's parameter type can change valueType.
     */
    void setupSetter(Class target) {
        setter = findCachedMethod(target, setterCache, "set", valueType);
    }

    private void setupGetter(Class targetClass) {
        getter = findCachedMethod(targetClass, getterCache, "get", null);
    }

}
