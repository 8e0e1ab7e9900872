/*
 * Counts started and resumed activities on the main thread and turns those counts into
 * process-wide events on a LifecycleRegistry. pauseSent and stopSent remember which events were
 * last sent, so each event is delivered once per transition.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

/**
 * The lifecycle of the whole process. The first started activity sends ON_START and the first
 * resumed one ON_RESUME; when the last one pauses, stopRunnable sends ON_PAUSE and ON_STOP 700 ms
 * later, so an activity recreated in between (a rotation) stops nothing.
 */
public final class Envelope implements LifecycleOwner, ReportFragment.ActivityInitializationListener {
    public int startedCount;
    public int resumedCount;
    /**
     * Both flags start true, so the very first start and resume are always dispatched.
     */
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    /**
     * A single instance, so dispatchPostResumed can cancel a posted pause by identity.
     */
    public final TaskRunnable stopRunnable = new TaskRunnable(2, this);
    public final ReportFragment.ActivityInitializationListener initListener = this;

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onCreate() {
        // Creating an activity changes nothing for the process.
    }

    @Override
    public void onStart() {
        startedCount++;
        // Only the first started activity counts, and only after a stop was sent; for example,
        // with two activities started the count is 2 and no second ON_START is sent.
        if (startedCount == 1 && stopSent) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            stopSent = false;
        }
    }

    @Override
    public void onResume() {
        dispatchPostResumed();
    }

    public void dispatchPostResumed() {
        resumedCount++;
        // Only the step from zero to one resumed activity matters here.
        if (resumedCount == 1) {
            if (pauseSent) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                pauseSent = false;
            } else {
                // A pause is still pending: the process never looked paused, so it is dropped.
                handler.removeCallbacks(stopRunnable);
            }
        }
    }
}
