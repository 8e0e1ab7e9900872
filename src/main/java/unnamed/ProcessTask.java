/*
 * Runs a follow-up step on the main screen, chosen by kind. Only kind 2 does anything: it shows
 * the success toast and moves into the logged-in home state.
 */
package unnamed;

import android.widget.Toast;

import com.elveren.alert.MainActivity;

/** Main-screen steps with a flag; kind 2 (UI thread) ends a login (flag false) or register (flag true). */
public final class ProcessTask implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public final int kind;

    public ProcessTask(MainActivity activity, boolean flag, int kind) {
        this.activity = activity;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kinds other than 2 fall through and do nothing.
        switch (kind) {
            case 2:
                Toast.makeText(activity, flag ? "注册成功" : "登录成功", Toast.LENGTH_SHORT).show();
                // The home page is shown first, then the profile is applied, and only then does
                // the session start.
                activity.showPage("home");
                activity.onProfileRefreshed();
                activity.startSession();
                return;
        }
    }
}
