/*
 * On each activity creation, attaches the androidx lifecycle ReportFragment machinery so that
 * activity can report its lifecycle events.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.ReportFragment;

public final class LifecycleInitializer extends ActivityLifecycleAdapter {
    @Override
    public void onActivityCreated(Activity activity, Bundle instance) {
        // From API 29 lifecycle events also arrive through activity callbacks; the fragment is
        // still added below on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(new ReportFragment.LifecycleCallbacks());
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        // An existing fragment under this tag is left alone, so the fragment is never added twice.
        if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            ReportFragment fragment = new ReportFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(fragment, "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the commit now, so the fragment is attached before this method returns and a
            // later tag lookup finds it.
            fragmentManager.executePendingTransactions();
        }
    }
}
