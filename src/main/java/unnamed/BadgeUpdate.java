package unnamed;

import android.view.View;
import android.widget.TextView;

/** Shows the match count on the floating ball, if the ball is up. Runs on MainHandler.handler. */
public final class BadgeUpdate implements Runnable {
    public final int count;

    public BadgeUpdate(int count) {
        this.count = count;
    }

    @Override
    public final void run() {
        View view = MainHandler.ballView;
        if (view instanceof TextView) {
            ((TextView) view).setText(String.valueOf(count));
        }
    }
}
