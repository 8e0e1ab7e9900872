/*
 * Handles clicks on a PricingActivity, choosing behaviour by the action code given at
 * construction. Action 0 closes the activity, while 1 and every other value queue a PricingTask on
 * the activity's executor, each with a different code.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.elveren.alert.PricingActivity;

public final class PricingClickListener implements View.OnClickListener {
    public final int action;
    public final PricingActivity activity;

    public PricingClickListener(PricingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        PricingActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                // The task is queued only while isRefreshing is true; otherwise a short toast asks
                // the user to wait while membership status is checked, and nothing runs.
                if (!activity.isRefreshing) {
                    Toast.makeText(activity, "正在校验会员状态，请稍后再试", 0).show();
                    return;
                } else {
                    activity.executor.execute(new PricingTask(activity, 5));
                    return;
                }
            default:
                // Every action other than 0 and 1 takes this branch, with the same guard and
                // toast.
                if (!activity.isRefreshing) {
                    Toast.makeText(activity, "正在校验会员状态，请稍后再试", 0).show();
                    return;
                } else {
                    activity.executor.execute(new PricingTask(activity, 1));
                    return;
                }
        }
    }
}
