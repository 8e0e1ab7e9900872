package unnamed;

import android.view.View;

/**
 * Keeps ChatPanel.atBottom up to date while scrolling. The callback's own scroll arguments are
 * ignored, and positions are read from scrollView instead.
 */
public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final ChatPanel panel;

    public ScrollChangeListener(ChatPanel chatPanel) {
        panel = chatPanel;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        View scrollView = panel.scrollView;
        int top = scrollView.getScrollY();
        int height = scrollView.getHeight();
        // At the bottom when less than 140dp of the list remains below the visible area
        panel.followBottom = panel.messageList.getHeight() - (top + height) < panel.dp(140);
    }
}
