// Stand-in for one trait of Android's HttpURLConnection (OkHttp inside): it takes the PATCH
// method, which the JVM's HttpURLConnection refuses ("Invalid HTTP method: PATCH"). The admin
// calls of ElverenApiClient use PATCH. install() adds PATCH to the JVM's list of allowed methods;
// the tests that make PATCH calls install it.
package net;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import sun.misc.Unsafe;

public final class HttpPatch {
    private HttpPatch() {
    }

    public static synchronized void install() throws Exception {
        Field methodsField = HttpURLConnection.class.getDeclaredField("methods");
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);
        Object base = unsafe.staticFieldBase(methodsField);
        long offset = unsafe.staticFieldOffset(methodsField);
        String[] methods = (String[]) unsafe.getObject(base, offset);
        if (!Arrays.asList(methods).contains("PATCH")) {
            String[] withPatch = Arrays.copyOf(methods, methods.length + 1);
            withPatch[methods.length] = "PATCH";
            unsafe.putObject(base, offset, withPatch);
        }
    }
}
