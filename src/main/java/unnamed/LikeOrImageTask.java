package unnamed;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elveren.alert.MainActivity;

import org.json.JSONObject;

/**
 * Runs a forum like request (kind 0) or shows an image load failure (other kinds). first, second
 * and third change meaning with kind.
 */
public final class LikeOrImageTask implements Runnable {
	public final int kind;
	public final MainActivity activity;
	public final String targetId;
	public final Object first;
	public final Object second;
	public final Object third;

	public LikeOrImageTask(MainActivity activity, String targetId, Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.targetId = targetId;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public final void run() {
		switch (this.kind) {
		case 0:
			// toggles the like on a forum post and reports the result on the UI thread
			// Both holders are one-element arrays, so the result task and the caller see the same
			// updated values.
			int[] countHolder = (int[]) this.first;
			boolean[] likedHolder = (boolean[]) this.second;
			Button likeButton = (Button) this.third;
			try {
				JSONObject body = new JSONObject().put("targetType", "post").put("targetId", targetId);
				JSONObject response = activity.getRepository().requestAuthed("POST", "/api/forum/likes", body);
				boolean liked = response.optBoolean("liked", false);
				// If the response has no likeCount, the count shown before the tap is kept.
				int likeCount = response.optInt("likeCount", countHolder[0]);
				// The network request runs on this thread; view changes are posted to the UI
				// thread.
				activity.runOnUiThread(new LikeResultTask(activity, likedHolder, liked, countHolder, likeCount, likeButton));
			} catch (Exception e) {
				activity.runOnUiThread(new UiTask(activity, likeButton, e, 11));
			}
			return;
		default:
			// shows an image load error only if the same item is still displayed
			LinearLayout mediaContainer = (LinearLayout) this.first;
			TextView mediaView = (TextView) this.second;
			Exception error = (Exception) this.third;
			// The error is shown only if the same post is still shown and the media container
			// is still attached. A late failure for an item that is gone is dropped.
			if (this.activity.shownPost != null
					&& this.targetId.equals(this.activity.shownPost.optString("id", "")) && mediaContainer.getParent() != null) {
				mediaView.setText("图片加载失败：".concat(ErrorMessages.describe(error)));
			}
			return;
		}
	}
}
