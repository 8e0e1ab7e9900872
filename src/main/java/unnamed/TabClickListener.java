/*
 * Handles a click by running one of several MainActivity behaviours, chosen by the action code
 * fixed at construction, with value as the category, tab name or argument. Each branch writes
 * activity state such as forumCategory or forumTab before calling the activity's render and
 * refresh methods, so those methods see the new values.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.elveren.alert.MainActivity;

public final class TabClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final String value;

    public TabClickListener(MainActivity activity, String value, int action) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.forumCategory = value;
                activity.renderCircleFilters(activity.forumCategories);
                activity.refreshForumPosts();
                break;
            case 1:
                if ("chat".equals(value)) {
                    // Remembers the tab left for chat, but not when chat is tapped again, so
                    // tabBeforeChat is never set to chat.
                    if (!"chat".equals(activity.forumTab)) {
                        activity.tabBeforeChat = activity.forumTab;
                    }
                    activity.forumTab = "chat";
                    activity.refreshMainTabs();
                    // With no chat panel the chat tab is still marked and the tabs redrawn, but no
                    // panel opens.
                    ChatPanel chatPanel = activity.chatPanel;
                    if (chatPanel != null) {
                        chatPanel.setNickname(activity.getDisplayName());
                        chatPanel.open();
                    }
                } else {
                    // Every non-chat tab, publish included, ends the chat session first; publish
                    // then only shows the post dialog and switches no tab.
                    activity.closeChatSession();
                    if ("publish".equals(value)) {
                        activity.showPostDialog();
                    } else {
                        // Home resets the category before switching, so the refresh loads all
                        // categories: value home runs closeChatSession, sets forumCategory to all,
                        // redraws filters, then switchTab and refreshForumPosts.
                        if ("home".equals(value)) {
                            activity.forumCategory = "all";
                            activity.renderCircleFilters(activity.forumCategories);
                        }
                        if ("mine".equals(value)) {
                            // Mine skips the direct refresh and sets autoRefresh before switching
                            // instead.
                            activity.autoRefresh = true;
                            activity.switchTab(value);
                        } else {
                            activity.switchTab(value);
                            activity.refreshForumPosts();
                        }
                    }
                }
                break;
            case 2:
                activity.selectTab(value);
                break;
            case 3:
                final EditText editText = new EditText(activity);
                editText.setHint("写下你的评论（最多 1000 字）");
                editText.setMinLines(3);
                int pad = activity.dp(12);
                editText.setPadding(pad, pad, pad, pad);
                // Send hands the field, value and mode 2 to DialogClickListener; the null listener
                // on cancel just dismisses the dialog.
                AlertDialog dlg = new AlertDialog.Builder(activity).setTitle("发表评论").setView(editText)
                        .setPositiveButton("发送", new DialogClickListener(activity, editText, value, 2))
                        .setNegativeButton("取消", null).show();
                // The window exists only after show(); the flags open the keyboard and resize the
                // dialog to stay above it.
                Window win = dlg.getWindow();
                if (win != null) {
                    win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                editText.requestFocus();
                break;
            default:
                // Any other action code, negatives included, lands here; unlike action 0 it also
                // switches to the category tab.
                activity.forumCategory = value;
                activity.switchTab("category");
                activity.renderCircleFilters(activity.forumCategories);
                activity.refreshForumPosts();
                break;
        }
    }
}
