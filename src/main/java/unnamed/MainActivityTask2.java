/*
 * Runs one MainActivity action as a Runnable, chosen by actionId. Case 1 opens an image picker for
 * logged-in users. Cases 3 and 4 make authed GET requests through the repository and hand results
 * or errors back through runOnUiThread. The other cases call activity methods or show a toast
 * directly.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivityTask2 implements Runnable {
	public final int actionId;
	public final MainActivity activity;

	public MainActivityTask2(MainActivity activity, int actionId) {
		this.actionId = actionId;
		this.activity = activity;
	}

	public final void run() {
		switch (this.actionId) {
			case 0: {
				this.activity.handlePendingAction();
				return;
			}
			case 1: {
				// Without a login, only a toast appears and no picker opens.
				if (!activity.getRepository().isLoggedIn()) {
					Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.addCategory("android.intent.category.OPENABLE");
				intent.setType("image/*");
				// Request code 5002 identifies this pick when its result returns to the activity.
				activity.startActivityForResult(intent, 5002);
				return;
			}
			case 2: {
				this.activity.updateLocationStatus();
				return;
			}
			case 3: {
				try {
					// Only the "category" tab applies forumCategory. Every other tab, and a null
					// forumCategory, loads all posts.
					String category = "category".equals(activity.forumTab) ? activity.forumCategory : "all";
					String path = "/api/forum/posts?limit=50";
					// Example: on tab "category" with forumCategory "a b", the path is
					// /api/forum/posts?limit=50&categoryId=a%20b. An "all" or null category keeps
					// the plain limit=50 path.
					if (category != null && !"all".equals(category)) {
						StringBuilder sb = new StringBuilder("/api/forum/posts");
						sb.append("?limit=50&categoryId=");
						sb.append(Uri.encode(category));
						path = sb.toString();
					}
					JSONObject response = activity.getRepository().requestAuthed("GET", path, null);
					JSONArray posts = response.optJSONArray("posts");
					// A missing posts array becomes empty, but categories may still be passed as
					// null.
					if (posts == null) {
						posts = new JSONArray();
					}
					JSONArray categories = response.optJSONArray("categories");
					activity.runOnUiThread(new UiTask(activity, categories, posts, 7));
					return;
				} catch (Exception e) {
					// Any exception from the request or the JSON access is reported on the UI
					// thread through ErrorToastTask with code 1. Case 4 uses 2.
					activity.runOnUiThread(new ErrorToastTask(activity, e, 1));
					return;
				}
			}
			case 4: {
				try {
					// A missing categories array is passed on as null, unlike posts in case 3.
					JSONArray categories = activity.getRepository().requestAuthed("GET", "/api/forum/categories", null).optJSONArray("categories");
					activity.runOnUiThread(new MessageDispatchTask(activity, categories, 5));
					return;
				} catch (Exception e) {
					activity.runOnUiThread(new ErrorToastTask(activity, e, 2));
					return;
				}
			}
			// Any actionId outside 0 to 4 lands here.
			default:
				Toast.makeText(this.activity, "海报生成失败，请重试", Toast.LENGTH_SHORT).show();
				return;
		}
	}
}
