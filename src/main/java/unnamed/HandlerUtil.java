/*
 * Wraps Handler.createAsync, whose messages are asynchronous and pass sync barriers on the looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public abstract class HandlerUtil {
    public static Handler createAsyncHandler(Looper looper) {
        return Handler.createAsync(looper);
    }
}
