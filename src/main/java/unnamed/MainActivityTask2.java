package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that picks its work by actionId. Cases 3 and 4 make network requests and hand every
 * result or error back through runOnUiThread.
 */
public final class MainActivityTask2 implements Runnable {
	public final int actionId;
	public final MainActivity activity;

	public MainActivityTask2(MainActivity mainActivity, int i) {
		this.actionId = i;
		this.activity = mainActivity;
	}

	public final void run() {
		switch (this.actionId) {
			case 0: {
				boolean ignored = MainActivity.debugEnabled;
				this.activity.handlePendingAction();
				return;
			}
			case 1: {
				boolean ignored = MainActivity.debugEnabled;
				final MainActivity mainActivity = this.activity;
				if (!mainActivity.getRepository().isLoggedIn()) {
					// Not logged in: only a toast is shown, and no image picker opens.
					Toast.makeText(mainActivity, "请先登录", 1).show();
					return;
				}
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.addCategory("android.intent.category.OPENABLE");
				intent.setType("image/*");
				// The picker result comes back under request code 5002.
				mainActivity.startActivityForResult(intent, 5002);
				return;
			}
			case 2: {
				boolean ignored = MainActivity.debugEnabled;
				this.activity.updateLocationStatus();
				return;
			}
			case 3: {
				boolean ignored = MainActivity.debugEnabled;
				MainActivity mainActivity2 = this.activity;
				try {
					// Only the "category" tab applies forumCategory. Every other tab, and a null
					// forumCategory, loads all posts.
					String category = "category".equals(mainActivity2.forumTab) ? mainActivity2.forumCategory : "all";
					String path = "/api/forum/posts?limit=50";
					if (category != null && !"all".equals(category)) {
						StringBuilder sb = new StringBuilder("/api/forum/posts");
						sb.append("?limit=50&categoryId=");
						// The id is encoded so reserved characters cannot break the query string,
						// e.g. "/api/forum/posts?limit=50&categoryId=" followed by the encoded id.
						String encode = Uri.encode(category);
						sb.append(encode);
						path = sb.toString();
					}
					JSONObject response = mainActivity2.getRepository().requestAuthed("GET", path, null);
					JSONArray posts = response.optJSONArray("posts");
					if (posts == null) {
						// A missing "posts" array becomes an empty one so the UI task never
						// receives null. The categories array may still be null.
						posts = new JSONArray();
					}
					JSONArray categories = response.optJSONArray("categories");
					mainActivity2.runOnUiThread(new UiTask(mainActivity2, categories, posts, 7));
					return;
				} catch (Exception e) {
					// Any failure, including a request exception, becomes an error toast on the UI
					// thread.
					mainActivity2.runOnUiThread(new ErrorToastTask(mainActivity2, e, 1));
					return;
				}
			}
			case 4: {
				boolean ignored = MainActivity.debugEnabled;
				MainActivity mainActivity3 = this.activity;
				try {
					JSONArray categories = mainActivity3.getRepository().requestAuthed("GET", "/api/forum/categories", null).optJSONArray("categories");
					mainActivity3.runOnUiThread(new MessageDispatchTask(mainActivity3, categories, 5));
					return;
				} catch (Exception e) {
					mainActivity3.runOnUiThread(new ErrorToastTask(mainActivity3, e, 2));
					return;
				}
			}
			default:
				// Any actionId other than 0 to 4 ends up here.
				Toast.makeText(this.activity, "海报生成失败，请重试", 0).show();
				return;
		}
	}
}
