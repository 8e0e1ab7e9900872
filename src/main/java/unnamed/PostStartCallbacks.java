/*
 * Per-activity callbacks that count started activities and send ON_START when the first one starts
 * after an ON_STOP.
 */
package unnamed;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

public final class PostStartCallbacks extends ActivityLifecycleAdapter {
   final Envelope envelope;

   public PostStartCallbacks(Envelope envelope) {
      super();
      this.envelope = envelope;
   }

   @Override
   public void onActivityPostResumed(Activity activity) {
      this.envelope.dispatchPostResumed();
   }

   @Override
   public void onActivityPostStarted(Activity activity) {
      int previous = envelope.startedCount;
      envelope.startedCount = previous + 1;
      // stopSent is cleared so later starts send nothing until onActivityStopped sets it again.
      if (previous + 1 == 1 && envelope.stopSent) {
         envelope.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
         envelope.stopSent = false;
      }

   }
}
