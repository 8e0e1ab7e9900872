package unnamed;

import android.widget.Button;

import com.elveren.alert.MainActivity;

/** The server's like state on the post detail: button label, like count and stats line. */
public final class LikeResultTask implements Runnable {
    public final MainActivity activity;
    public final boolean[] likedHolder;
    public final boolean liked;
    public final int[] countHolder;
    public final int likeCount;
    public final Button button;

    public LikeResultTask(MainActivity activity, boolean[] likedHolder, boolean liked, int[] countHolder, int likeCount, Button button) {
        this.activity = activity;
        this.likedHolder = likedHolder;
        this.liked = liked;
        this.countHolder = countHolder;
        this.likeCount = likeCount;
        this.button = button;
    }

    @Override
    public final void run() {
        likedHolder[0] = liked;
        countHolder[0] = likeCount;
        button.setText(liked ? "已赞 " : "点赞 ");
        button.setEnabled(true);
        activity.likeCount = likeCount;
        activity.updateStatsText(likeCount);
    }
}
