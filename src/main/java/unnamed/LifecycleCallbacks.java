/*
 * Process-wide activity callbacks that update the shared Envelope counters and send ON_STOP to its
 * lifecycle registry; together with PostStartCallbacks they turn per-activity events into one
 * process lifecycle.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ReportFragment;

public final class LifecycleCallbacks extends ActivityLifecycleAdapter {
   final Envelope envelope;

   public LifecycleCallbacks(Envelope envelope) {
      super();
      this.envelope = envelope;
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle bundle) {
      // Below API 29 the listener is attached through the report fragment found by its tag; from
      // API 29 on, onActivityPreCreated registers PostStartCallbacks instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         Fragment fragment = activity.getFragmentManager()
               .findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag");
         ((ReportFragment) fragment).setProcessListener(this.envelope.initListener);
      }
   }

   @Override
   public void onActivityPaused(Activity activity) {
      // When the last resumed activity pauses the count is about to reach 0, so stopRunnable is
      // posted after 700 ms; the decrement comes after the check.
      if (envelope.resumedCount - 1 == 0) {
         Handler handler = envelope.handler;
         handler.postDelayed(envelope.stopRunnable, 700L);
      }

      envelope.resumedCount--;
   }

   @Override
   public void onActivityPreCreated(Activity activity, Bundle bundle) {
      activity.registerActivityLifecycleCallbacks(new PostStartCallbacks(this.envelope));
   }

   @Override
   public void onActivityStopped(Activity activity) {
      // ON_STOP is sent only when the last started activity stops and pauseSent is set. stopSent
      // lets a later start send ON_START.
      if (envelope.startedCount - 1 == 0 && envelope.pauseSent) {
         envelope.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
         envelope.stopSent = true;
      }

      envelope.startedCount--;
   }
}
