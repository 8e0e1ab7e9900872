/*
 * Finds the public Throwable method addSuppressed taking exactly one Throwable parameter once,
 * when the class loads. addSuppressedMethod stays null when no such method exists.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressionSupport {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Method method = null;
        for (Method candidate : methods) {
            if (AppHelper.equalsNullable(candidate.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                // Only a single-parameter overload can match; any other overload yields a null
                // type and is skipped.
                Class<?> clazz = (parameterTypes.length == 1) ? parameterTypes[0] : null;
                if (AppHelper.equalsNullable(clazz, Throwable.class)) {
                    method = candidate;
                    break;
                }
            }
        }
        addSuppressedMethod = method;
        for (Method candidate : methods) {
            if (AppHelper.equalsNullable(candidate.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
