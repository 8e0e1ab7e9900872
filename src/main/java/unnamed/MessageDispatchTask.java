package unnamed;

import android.app.Activity;
import android.content.Intent;

/** Work handed to the main thread, chosen by kind. Kind 7: (activity, share intent) opens the share chooser. */
public final class MessageDispatchTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public MessageDispatchTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7:
                // The invite poster from BackgroundTask.
                ((Activity) first).startActivity(Intent.createChooser((Intent) second, "分享邀请海报"));
                return;
        }
    }
}
