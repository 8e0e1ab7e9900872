/*
 * Loads and renders a post's comments in two passes of the same class. The kind 1 instance fetches
 * the list on a worker thread through the activity's repository. It then posts a kind 0 instance
 * carrying the JSON array to the UI thread, which rebuilds the list view and the status text. A
 * missing comments array becomes an empty one, so the display pass never gets null.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elveren.alert.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comments under a post detail. Kind 1 loads GET /api/forum/posts/{id}/comments off the main
 * thread; kind 0 shows them in the list on the main thread. A failure goes to UiTask kind 10.
 */
public final class CommentLoadTask implements Runnable {
    public final MainActivity activity;
    public final String postId;
    public final JSONArray comments;
    public final LinearLayout list;
    public final TextView status;
    public final int kind;

    /**
     * Fetch constructor: comments stays null and is only filled in the instance posted to the UI
     * thread.
     */
    public CommentLoadTask(MainActivity activity, String postId, LinearLayout list, TextView status, int kind) {
        this.activity = activity;
        this.postId = postId;
        this.comments = null;
        this.list = list;
        this.status = status;
        this.kind = kind;
    }

    /**
     * Display constructor: kind is fixed to 0, and the display pass never reads postId.
     */
    public CommentLoadTask(MainActivity activity, JSONArray comments, LinearLayout list, TextView status) {
        this.activity = activity;
        this.postId = "";
        this.comments = comments;
        this.list = list;
        this.status = status;
        this.kind = 0;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            try {
                // The post id is URI-encoded so characters such as '/' or spaces cannot change the
                // path; no request body is sent.
                JSONObject response = activity.getRepository().requestAuthed("GET", "/api/forum/posts/" + android.net.Uri.encode(postId) + "/comments", null);
                JSONArray comments = response.optJSONArray("comments");
                activity.runOnUiThread(new CommentLoadTask(activity, comments == null ? new JSONArray() : comments, list, status));
            } catch (Exception e) {
                // Any failure here, network or JSON, goes to UiTask kind 10 together with the list
                // and status views.
                activity.runOnUiThread(new UiTask(list, status, e, 10));
            }
            return;
        }
        // A list taken off the screen meanwhile is left alone.
        if (list.getParent() == null) {
            return;
        }
        // Old cards are cleared first, so a reload never duplicates entries.
        list.removeAllViews();
        status.setText("暂无评论");
        // The status always holds the empty-list text but is visible only with zero comments; for
        // example, 3 comments hide it and add 3 cards.
        status.setVisibility(comments.length() == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (comment == null) continue;
            ViewGroup card = activity.createCardLayout();
            TextView author = new TextView(activity);
            // The default name is applied before masking, so an absent authorName shows the
            // anonymous label.
            author.setText(MainActivity.maskPhone(comment.optString("authorName", "匿名")));
            author.setTextSize(13);
            author.setTextColor(activity.textColor);
            author.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(author);
            TextView content = new TextView(activity);
            content.setText(comment.optString("content", ""));
            content.setTextSize(14);
            content.setTextColor(activity.textColor);
            content.setPadding(0, activity.dp(4), 0, activity.dp(4));
            card.addView(content);
            TextView time = new TextView(activity);
            time.setText(activity.formatTime(comment.optString("createdAt", "")));
            time.setTextSize(12);
            time.setTextColor(activity.mutedColor);
            card.addView(time);
            // Each card spans the list's width and wraps its content's height.
            list.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
