/*
 * Two-step image load for the post shown in MainActivity. A mode 0 task fetches a forum image from
 * the activity's repository and, through runOnUiThread, posts a mode 1 task carrying the bitmap,
 * or a LikeOrImageTask with the error. The mode 1 task puts the bitmap into the ImageView only
 * while that post is still shown and its container is still attached.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elveren.alert.MainActivity;

import org.json.JSONObject;

public final class ImageLoadTask implements Runnable {
   public final String url;
   public final ImageView imageView;
   /**
    * 0 loads the image and any other value applies it; fixed by which constructor built the task.
    */
   public final int mode;
   public final Object payload;
   public final MainActivity activity;
   public final LinearLayout container;
   public final TextView label;

   /**
    * Builds the mode 1 task; here url holds the post id and payload the Bitmap.
    */
   public ImageLoadTask(MainActivity activity, String url, LinearLayout container, TextView label, ImageView imageView, Bitmap bitmap) {
      this.mode = 1;
      this.activity = activity;
      this.url = url;
      this.container = container;
      this.label = label;
      this.imageView = imageView;
      this.payload = bitmap;
   }

   @Override
   public final void run() {
      switch (this.mode) {
      case 0: {
         String id = (String) this.payload;
         try {
            Bitmap bitmap = activity.getRepository().loadForumImage(this.url);
            // The post id goes into the url slot of the new task, so mode 1 compares url against
            // the shown post's id.
            activity.runOnUiThread(new ImageLoadTask(activity, id, container, label, imageView, bitmap));
         } catch (Exception e) {
            activity.runOnUiThread(new LikeOrImageTask(activity, id, container, label, e, 1));
         }
         break;
      }
      default: {
         Bitmap bitmap = (Bitmap) this.payload;
         // If no post is shown, the loaded bitmap is discarded.
         JSONObject shownPost = this.activity.shownPost;
         if (shownPost != null) {
            String shownId = shownPost.optString("id", "");
            // Only apply the image if the same item is still shown
            if (this.url.equals(shownId) && this.container.getParent() != null) {
               // Hides the label once the image is shown.
               this.label.setVisibility(View.GONE);
               this.imageView.setImageBitmap(bitmap);
               this.imageView.setTag(bitmap);
            }
         }
         break;
      }
      }
   }

   /**
    * Builds the mode 0 task: url is the image address to fetch and payload the post id.
    */
   public ImageLoadTask(MainActivity activity, String url, String id, LinearLayout container, TextView label, ImageView imageView) {
      this.mode = 0;
      this.activity = activity;
      this.url = url;
      this.payload = id;
      this.container = container;
      this.label = label;
      this.imageView = imageView;
   }
}
