/*
 * Polls GET /api/me every 30 s while open and logs the admin out once the link is judged lost. The
 * check is posted on the main looper, and each run moves the request onto the admin executor. The
 * next check is scheduled only after the current request finishes. Because of this chain, checks
 * never overlap, and close() stops it whether the request is pending or in flight.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.elveren.alert.AdminActivity;

import java.io.IOException;

/**
 * The admin screen's watch on its server link. While open it asks GET /api/me every
 * CHECK_INTERVAL_MS on the admin executor; when the server cannot be reached or no longer accepts
 * the session, the admin is logged out (ActivityAction group 0 id 8: "与服务器的连接已中断").
 */
public final class ServerConnection implements Runnable {
    public static final long CHECK_INTERVAL_MS = 30000L;
    public final AdminActivity admin;
    /**
     * Bound to the main looper, so run() and every reschedule happen on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean open;

    public ServerConnection(AdminActivity admin) {
        this.admin = admin;
    }

    public final void open() {
        // The guard keeps repeated open() calls from starting a second polling chain.
        if (!open) {
            open = true;
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    }

    public final void close() {
        open = false;
        // Drops any pending run. A check already running on the executor still finishes, but it
        // stops at the open test.
        handler.removeCallbacks(this);
    }

    @Override
    public final void run() {
        if (open) {
            // The request runs on the executor so the main thread never blocks on the network.
            admin.executor.execute(this::check);
        }
    }

    private void check() {
        Throwable error = null;
        try {
            admin.getSession().requestAuthedSafe("GET", "/api/me", null);
        } catch (Throwable e) {
            error = e;
        }
        // If close() ran during the request, the result is dropped and nothing is rescheduled.
        if (!open) {
            return;
        }
        if (error != null && isConnectionLost(error)) {
            close();
            new ActivityAction(admin, 8, 0).invoke();
        } else {
            // Success and non-fatal errors, such as a 500 or a 401 raised deeper in the cause
            // chain than an IOException check would catch, keep the polling going.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    }

    // No answer at all, or a 401 the client could not refresh away.
    private static boolean isConnectionLost(Throwable error) {
        // The first IOException or OrderApiException in the cause chain decides. An
        // OrderApiException with code 403, for example, returns false at once.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                return true;
            }
            if (cause instanceof OrderApiException) {
                return ((OrderApiException) cause).code == 401;
            }
        }
        return false;
    }
}
