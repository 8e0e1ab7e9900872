/*
 * A Runnable that the chat panel schedules. Mode 0 starts the first history load in a background
 * thread, and every other mode calls connect().
 */
package unnamed;

/**
 * The chat panel's delayed tasks. Mode 0 runs 600 ms after open and loads the newest history page
 * when no server message is shown yet; mode 1 is the reconnect after a close.
 */
public final class PollTask implements Runnable {
    public final ChatPanel panel;
    public final int mode;

    public PollTask(ChatPanel panel, int mode) {
        this.panel = panel;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // oldestId 0 means no server message is shown yet. The loadingHistory check stops
                // a second loader when one is already running.
                if (panel.active && panel.oldestId == 0L && !panel.loadingHistory) {
                    // The flag is set before the thread starts, so a run that follows soon after
                    // sees it and does nothing.
                    panel.loadingHistory = true;
                    panel.updateLoadMoreText();
                    new Thread(new ChatHistoryLoader(panel, 0L), "forum-chat-history").start();
                }
                return;
            default:
                panel.connect();
                return;
        }
    }
}
