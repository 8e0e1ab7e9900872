/*
 * Shows a load or submit error to the user. The kind picks the target and a Chinese prefix, and
 * ErrorMessages.describe of the exception supplies the rest of the text.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

public final class ErrorToastTask implements Runnable {
   public final MainActivity activity;
   public final Exception error;
   public final int kind;

   public ErrorToastTask(MainActivity activity, Exception error, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.error = error;
   }

   @Override
   public final void run() {
      switch(kind) {
      case 0:
         // Kinds 0 and 1 write into the forum status text and make it visible. They do nothing if
         // that view is null.
         TextView loadView = activity.forumStatusText;
         if (loadView != null) {
            loadView.setText("加载失败：".concat(ErrorMessages.describe(error)));
            loadView.setVisibility(View.VISIBLE);
         }
         break;
      case 1:
         TextView forumView = activity.forumStatusText;
         if (forumView != null) {
            forumView.setText("论坛加载失败：".concat(ErrorMessages.describe(error)));
            forumView.setVisibility(View.VISIBLE);
         }
         break;
      case 2:
         Toast.makeText(activity, "分类加载失败：".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
         break;
      case 3:
         Toast.makeText(activity, "发布失败：".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
         break;
      case 4:
         Toast.makeText(activity, "保存失败：".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
         break;
      // Any kind above 4 or below 0 lands here and is shown as a comment failure.
      default:
         Toast.makeText(activity, "评论失败：".concat(ErrorMessages.describe(error)), Toast.LENGTH_LONG).show();
      }

   }
}
