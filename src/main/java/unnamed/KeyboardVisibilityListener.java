package unnamed;

import android.view.ViewTreeObserver;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ChatPanel owner;

    public KeyboardVisibilityListener(ChatPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onGlobalLayout() {
        int height = owner.scrollView.getHeight();
        int lastHeight = owner.lastHeight;
        // Only height changes matter. lastHeight is updated first, so repeated layouts at the same
        // height do nothing. The scroll back to the bottom runs only when the list viewport grows (when
        // a keyboard closes) while the list follows its bottom.
        if (height != lastHeight) {
            boolean grew = height > lastHeight;
            owner.lastHeight = height;
            if (grew && owner.followBottom) {
                owner.scrollToBottom();
            }
        }
    }
}
