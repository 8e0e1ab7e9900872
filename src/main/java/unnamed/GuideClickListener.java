/*
 * Handles taps on the permission guide screen. Actions 0 and 1 both close the activity; any other
 * value calls PermissionGuideActivity.startAutoPilot with it.
 */
package unnamed;

import android.view.View;

import com.elveren.alert.PermissionGuideActivity;

public final class GuideClickListener implements View.OnClickListener {
   public final int action;
   public final PermissionGuideActivity activity;

   public GuideClickListener(PermissionGuideActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.action) {
         case 0:
            this.activity.finish();
            break;
         case 1:
            this.activity.finish();
            break;
         default:
            PermissionGuideActivity.startAutoPilot(this.activity);
      }
   }
}
