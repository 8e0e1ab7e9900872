package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import org.json.JSONObject;

/**
 * 点赞按钮点击事件监听器
 */
public final class LikeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String postId;
    public final JSONObject post;
    public final Button likeButton;

    public LikeClickListener(MainActivity activity, String postId, JSONObject post, Button likeButton) {
        this.activity = activity;
        this.postId = postId;
        this.post = post;
        this.likeButton = likeButton;
    }

    @Override
    public void onClick(View view) {
        // The liked state comes from the post JSON and defaults to false. It and the count are
        // wrapped in one-element arrays to serve as mutable holders for the background task.
        final boolean[] liked = new boolean[]{post.optBoolean("likedByViewer", false)};
        // The like count is captured at click time, so later changes to it do not change what the
        // task receives.
        final int[] likeCount = new int[]{activity.likeCount};

        // 检查登录态
        if (!activity.getRepository().isLoggedIn()) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
            return;
        }

        // 校验帖子ID合法性
        if (postId.isEmpty()) {
            Toast.makeText(activity, "帖子信息无效", Toast.LENGTH_LONG).show();
            return;
        }

        // 防止重复点击
        // The button is disabled on the UI thread before the task is queued, so further taps
        // cannot queue more tasks while it stays disabled.
        likeButton.setEnabled(false);

        // 交由后台线程处理
        activity.backgroundExecutor.execute(new LikeOrImageTask(
                activity, postId, likeCount, liked, likeButton, 0));
    }
}
