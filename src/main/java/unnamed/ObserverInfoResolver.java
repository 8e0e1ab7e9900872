/*
 * Decides for each observer class whether it is handled through generated adapter constructors
 * (result 2) or otherwise (result 1), and caches the answer per class. getApiVersion first looks
 * for a generated adapter class with a constructor taking the observer class. If there is none, it
 * checks for Route-annotated methods through ClassesInfoCache. If there are none, it merges the
 * adapter constructors of the observer superclass and interfaces, recursing into each one.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class ObserverInfoResolver {
    /**
     * Maps a class to its cached result, 1 or 2.
     */
    public static final HashMap callbackTypeCache = new HashMap();
    /**
     * Maps a class to its list of adapter constructors. Entries are added only when a class
     * resolves to 2.
     */
    public static final HashMap adapterConstructors = new HashMap();

    public static void invokeAdapterConstructor(Constructor constructor, LifecycleObserver observer) {
        try {
            constructor.newInstance(new Object[]{observer});
            // the created adapter is never of the expected type
            throw new ClassCastException();
        } catch (IllegalAccessException e) {
            // Reflective failures are rethrown unchecked.
            throw new RuntimeException(e);
        } catch (InstantiationException e2) {
            throw new RuntimeException(e2);
        } catch (InvocationTargetException e3) {
            throw new RuntimeException(e3);
        }
    }

    public static int getApiVersion(Class<?> klass) {
        Integer valueOf = (Integer) callbackTypeCache.get(klass);
        if (valueOf != null) {
            return valueOf.intValue();
        }
        Constructor constructor = null;
        int valueOf2 = 1;
        // Classes without a canonical name, such as anonymous or local classes, skip the search
        // and resolve to 1.
        if (klass.getCanonicalName() != null) {
            List list = null;
            try {
                int i;
                String replaceText;
                String str;
                Package classPackage = klass.getPackage();
                String canonicalName2 = klass.getCanonicalName();
                String canonicalName = classPackage != null ? classPackage.getName() : "";
                if (!canonicalName.isEmpty()) {
                    i = canonicalName.length() + 1;
                } else {
                    i = 0;
                }
                // The package prefix and its dot are cut off. For example, com.a.Outer.Inner gives
                // i = 6 and the nested part Outer.Inner, which replaceText rewrites before
                // _LifecycleAdapter is appended.
                replaceText = StringSearchUtils.replaceText(canonicalName2.substring(i), ".", "_");
                if (canonicalName.isEmpty()) {
                    str = replaceText + "_LifecycleAdapter";

                } else {
                    str = canonicalName + "." + replaceText + "_LifecycleAdapter";
                }
                constructor = Class.forName(str).getDeclaredConstructor(new Class[]{klass});
                if (!constructor.isAccessible()) {
                    constructor.setAccessible(true);
                }
            } catch (ClassNotFoundException e) {
                constructor = null;
            } catch (NoSuchMethodException e2) {
                throw new RuntimeException(e2);
            }
            if (constructor != null) {
                adapterConstructors.put(klass, Lists.listOf(constructor));
                valueOf2 = 2;
            } else {
                Boolean valueOf3;
                ClassesInfoCache classesInfoCache = ClassesInfoCache.instance;
                Boolean bool = (Boolean) classesInfoCache.hasAnnotatedMethods.get(klass);
                if (bool != null) {
                    valueOf3 = bool;
                } else {
                    Method[] declaredMethods;
                    try {
                        declaredMethods = klass.getDeclaredMethods();
                    } catch (NoClassDefFoundError e3) {
                        throw new IllegalArgumentException("The observer class has some methods that use newer APIs which are not available in the current OS version. Lifecycles cannot access even other methods so you should make sure that your observer classes only access framework classes that are available in your min API level OR use lifecycle:compiler annotation processor.", e3);
                    }
                    valueOf3 = false;
                    // The first Route-annotated method stops the scan. cacheMethods then receives
                    // all the declared methods.
                    for (Method method : declaredMethods) {
                        if (((Route) method.getAnnotation(Route.class)) != null) {
                            classesInfoCache.cacheMethods(klass, declaredMethods);
                            valueOf3 = true;
                            break;
                        }
                    }
                    if (!valueOf3.booleanValue()) {
                        classesInfoCache.hasAnnotatedMethods.put(klass, false);
                    }
                }
                // A class with annotated methods stays at 1 and gets no constructor list.
                if (!valueOf3.booleanValue()) {
                    Class superclass = klass.getSuperclass();
                    if (superclass != null && LifecycleObserver.class.isAssignableFrom(superclass)) {
                        // Any observer ancestor that resolves to 1 makes this class 1 at once, and
                        // the result is cached.
                        if (getApiVersion(superclass) == 1) {
                            callbackTypeCache.put(klass, valueOf2);
                            return valueOf2;
                        }
                        // The superclass list is copied, so appending interface constructors does
                        // not change the superclass's cached list.
                        list = new ArrayList((Collection) adapterConstructors.get(superclass));
                    }
                    for (Class cls : klass.getInterfaces()) {
                        if (cls != null && LifecycleObserver.class.isAssignableFrom(cls)) {
                            if (getApiVersion(cls) == 1) {
                                callbackTypeCache.put(klass, valueOf2);
                                return valueOf2;
                            }
                            if (list == null) {
                                list = new ArrayList();
                            }
                            list.addAll((Collection) adapterConstructors.get(cls));
                        }
                    }
                    // If no ancestor is an observer, the list stays null and the result stays 1.
                    if (list != null) {
                        adapterConstructors.put(klass, list);
                        valueOf2 = 2;
                    }
                }
            }
        }
        callbackTypeCache.put(klass, valueOf2);
        return valueOf2;
    }

}
