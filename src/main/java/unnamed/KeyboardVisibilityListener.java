package unnamed;

import android.view.ViewTreeObserver;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ChatPanel owner;

    public KeyboardVisibilityListener(ChatPanel chatPanel) {
        this.owner = chatPanel;
    }

    @Override
    public final void onGlobalLayout() {
        ChatPanel chatPanel = this.owner;
        int height = chatPanel.scrollView.getHeight();
        int lastHeight = chatPanel.lastHeight;
        // Only height changes matter. lastHeight is updated first, so repeated layouts at the same
        // height do nothing. The scroll back to the bottom runs only when the list viewport grows (when
        // a keyboard closes) while the list follows its bottom.
        if (height != lastHeight) {
            boolean grew = height > lastHeight;
            chatPanel.lastHeight = height;
            if (grew && chatPanel.followBottom) {
                chatPanel.scrollToBottom();
            }
        }
    }
}
