package unnamed;

import com.elveren.alert.MainActivity;

/** Work posted for the main screen; id 2 retries the profile refresh (UiTask2 1) in the background. */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int id;

    public MainActivityTask(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (id) {
            case 2:
                // A retry that comes due after the screen is gone has no executor to run on.
                if (!activity.isDestroyed()) {
                    activity.backgroundExecutor.execute(new UiTask2(1, activity));
                }
                return;
        }
    }
}
