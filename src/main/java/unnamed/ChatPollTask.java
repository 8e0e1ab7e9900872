/*
 * Runs one of four jobs for a ChatPanel on its handler, picked by mode: scrolling the messages
 * down, a recording tick, a token check request, or clearing the tokenRefreshing flag that the
 * check posts back when it finishes.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

public final class ChatPollTask implements Runnable {
    public final int mode;
    public final ChatPanel owner;

    public ChatPollTask(ChatPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Scrolls the messages to the bottom.
                owner.scrollView.fullScroll(View.FOCUS_DOWN);
                return;
            case 1:
                if (owner.recorder != null) {
                    // Ticks every 250 ms while a recorder exists and stops at 60 seconds. For
                    // example, a start 61200 ms ago gives 61, so stopRecording(true) runs and no
                    // further tick is posted.
                    int elapsedSec = (int) ((System.currentTimeMillis() - owner.recordStartTime) / 1000);
                    owner.updateRecordingHint(elapsedSec);
                    if (elapsedSec >= 60) {
                        owner.stopRecording(true);
                    } else {
                        owner.handler.postDelayed(owner.recordTask, 250L);
                    }
                }
                return;
            case 2: {
                Handler handler = owner.handler;
                try {
                    // The response is ignored. Success and failure both post mode 3, so
                    // tokenRefreshing is always cleared.
                    owner.auth.requestAuthed("GET", "/api/forum/chat/messages?limit=1", null);
                    handler.post(new ChatPollTask(owner, 3));
                    return;
                } catch (Throwable e) {
                    handler.post(new ChatPollTask(owner, 3));
                    return;
                }
            }
            default:
                owner.tokenRefreshing = false;
                return;
        }
    }
}
