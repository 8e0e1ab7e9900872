package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final ChatPanel presenter;

    public SearchEditorActionListener(ChatPanel chatPanel) {
        this.presenter = chatPanel;
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // 4 is the IME "send" action
        if (actionId != 4) {
            // Other actions return false so the default editor handling still runs.
            return false;
        }
        this.presenter.sendText();
        // Returning true consumes the send action after the input is submitted.
        return true;
    }
}
