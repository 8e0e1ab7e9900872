/*
 * Routes each chat panel button to the panel, choosing the behaviour by the kind fixed at
 * construction. It reads and writes the panel's fields directly; any kind other than 0 to 3 sends
 * the text.
 */
package unnamed;

import android.view.View;

import com.elveren.alert.MainActivity;

/**
 * The chat panel's buttons: 0 back, 1 load older messages, 2 voice/keyboard toggle, 3 pick an
 * image, 4 send the text.
 */
public final class ClickListener implements View.OnClickListener {
    public final ChatPanel panel;
    public final int kind;

    public ClickListener(ChatPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((MainActivity) panel.getContext()).closeChatSession();
                return;
            case 1:
                // One page at a time, and only while the server says there are older ones.
                if (panel.loadingHistory || !panel.hasMoreHistory) {
                    return;
                }
                // The flag is set before the thread starts, so a second tap in the meantime
                // returns early; the loader gets oldestId as the point to page back from.
                panel.loadingHistory = true;
                panel.updateLoadMoreText();
                new Thread(new ChatHistoryLoader(panel, panel.oldestId), "forum-chat-history").start();
                return;
            case 2:
                panel.voiceMode = !panel.voiceMode;
                panel.voiceButton.setText(panel.voiceMode ? "键盘" : "语音");
                panel.inputEdit.setVisibility(panel.voiceMode ? View.GONE : View.VISIBLE);
                panel.pushToTalkText.setVisibility(panel.voiceMode ? View.VISIBLE : View.GONE);
                // In voice mode the send button is hidden and the keyboard closed; back in
                // keyboard mode, updateSendButton decides whether the send button shows.
                if (panel.voiceMode) {
                    panel.sendButton.setVisibility(View.GONE);
                    panel.hideKeyboard();
                } else {
                    panel.updateSendButton();
                }
                return;
            case 3:
                // With no picker set, the tap does nothing.
                if (panel.imagePicker != null) {
                    panel.imagePicker.run();
                }
                return;
            default:
                panel.sendText();
                return;
        }
    }
}
