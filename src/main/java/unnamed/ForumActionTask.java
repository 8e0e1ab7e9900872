package unnamed;

import android.widget.Toast;

import com.elveren.alert.MainActivity;

import org.json.JSONObject;

/**
 * Forum writes off the main thread. Kind 1 saves the nickname and signature (PUT /api/forum/me),
 * kind 2 posts a comment (POST /api/forum/posts/{id}/comments); kinds 3 and 4 are their results on
 * the main thread: the saved profile shown again, the post's comments reloaded. Kind 5 loads one
 * "mine" list (first = posts, comments, likes, received, settings or profile) for UiTask kind 6.
 * Kind 6, posted when the forum page is shown, reloads the posts unless a button that showed the
 * page has meanwhile opened a "mine" list (or the chat is open).
 */
public final class ForumActionTask implements Runnable {
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final int kind;

    public ForumActionTask(MainActivity activity, String first, String second, int kind) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                try {
                    JSONObject body = new JSONObject().put("nickname", first).put("signature", second);
                    JSONObject profile = activity.getRepository().requestAuthed("PUT", "/api/forum/me", body);
                    activity.runOnUiThread(new ForumActionTask(activity, profile.toString(), null, 3));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorToastTask(activity, e, 4));
                }
                return;
            case 2:
                try {
                    JSONObject body = new JSONObject().put("content", first);
                    activity.getRepository().requestAuthed("POST", "/api/forum/posts/" + android.net.Uri.encode(second) + "/comments", body);
                    activity.runOnUiThread(new ForumActionTask(activity, second, null, 4));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorToastTask(activity, e, 5));
                }
                return;
            case 5:
                try {
                    String path = "posts".equals(first) || "comments".equals(first) ? "/api/forum/me/" + first
                            : "likes".equals(first) ? "/api/forum/me/likes"
                            : "received".equals(first) ? "/api/forum/me/likes/received" : "/api/forum/me";
                    JSONObject response = activity.getRepository().requestAuthed("GET", path, null);
                    activity.runOnUiThread(new UiTask(activity, first, response, 6));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorToastTask(activity, e, 0));
                }
                return;
            case 6:
                if ("home".equals(activity.forumTab) || "category".equals(activity.forumTab)) {
                    activity.refreshForumPosts();
                }
                return;
            case 3:
                try {
                    JSONObject profile = new JSONObject(first);
                    activity.forumNickname = profile.optString("nickname", activity.forumNickname);
                    Toast.makeText(activity, "资料已保存", Toast.LENGTH_SHORT).show();
                    activity.renderProfile(profile);
                } catch (Exception ignored) {
                }
                return;
            default:
                Toast.makeText(activity, "评论已发表", Toast.LENGTH_SHORT).show();
                // Only while the same post is still shown.
                if (activity.shownPost != null && first.equals(activity.shownPost.optString("id", ""))
                        && activity.commentList != null) {
                    activity.commentCount++;
                    activity.updateStatsText(activity.likeCount);
                    activity.backgroundExecutor.execute(new CommentLoadTask(activity, first, activity.commentList, activity.commentStatusText, 1));
                }
                return;
        }
    }
}
