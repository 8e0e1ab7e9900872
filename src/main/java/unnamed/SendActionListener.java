/*
 * Lets the keyboard's Send action submit the chat input through ChatPanel.sendText, and leaves
 * every other editor action to the default handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SendActionListener implements TextView.OnEditorActionListener {
    public final ChatPanel panel;

    public SendActionListener(ChatPanel panel) {
        this.panel = panel;
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // A hardware Enter key usually reports IME_NULL, so it does not send here.
        if (actionId != EditorInfo.IME_ACTION_SEND) {
            // Other actions return false so the default editor handling still runs.
            return false;
        }
        this.panel.sendText();
        // Returning true consumes the send action after the input is submitted.
        return true;
    }
}
