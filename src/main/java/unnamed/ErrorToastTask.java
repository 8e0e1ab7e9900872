package unnamed;

import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

/**
 * Shows an error message for the screen or action chosen by kind, prefixed with a fixed label.
 */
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
      int kind = this.kind;
      Exception error = this.error;
      MainActivity activity = this.activity;
      boolean debug = false;
      switch(kind) {
      // Kinds 0 and 1 write into the count text and make it visible. They do nothing if that view
      // is absent.
      case 0:
         TextView loadView = activity.forumStatusText;
         if (loadView != null) {
            loadView.setText("加载失败：".concat(ErrorMessages.describe(error)));
            loadView.setVisibility(0);
         }
         break;
      case 1:
         TextView forumView = activity.forumStatusText;
         if (forumView != null) {
            forumView.setText("论坛加载失败：".concat(ErrorMessages.describe(error)));
            forumView.setVisibility(0);
         }
         break;
      case 2:
         debug = MainActivity.debugEnabled;
         // Toasts use the long duration.
         Toast.makeText(activity, "分类加载失败：".concat(ErrorMessages.describe(error)), 1).show();
         break;
      case 3:
         debug = MainActivity.debugEnabled;
         Toast.makeText(activity, "发布失败：".concat(ErrorMessages.describe(error)), 1).show();
         break;
      case 4:
         debug = MainActivity.debugEnabled;
         Toast.makeText(activity, "保存失败：".concat(ErrorMessages.describe(error)), 1).show();
         break;
      // Any kind outside 0 to 4 falls through to the comment-failure message.
      default:
         debug = MainActivity.debugEnabled;
         Toast.makeText(activity, "评论失败：".concat(ErrorMessages.describe(error)), 1).show();
      }

   }
}
