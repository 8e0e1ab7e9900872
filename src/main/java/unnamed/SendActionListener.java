package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SendActionListener implements TextView.OnEditorActionListener {
    public final ChatPanel panel;

    public SendActionListener(ChatPanel chatPanel) {
        this.panel = chatPanel;
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // 4 is the IME "send" action
        if (actionId != 4) {
            // Other actions return false so the default editor handling still runs.
            return false;
        }
        this.panel.sendText();
        // Returning true consumes the send action after the input is submitted.
        return true;
    }
}
