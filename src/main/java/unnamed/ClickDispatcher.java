/*
 * Handles taps for several screens through one listener that picks its behaviour from an int given
 * at construction. It can open a voice-choice dialog, open a load order in its own activity, open
 * the image viewer, or render a post's full detail view. The detail path clears and refills the
 * activity's detail panel. It stores the shown post, counters, the stats view, the comment status
 * view and the comment list on the activity for later handlers. It then queues image and comment
 * loading on the activity's background executor.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.LoadOrderDetailActivity;
import com.elveren.alert.MainActivity;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Routes one click to one of several actions chosen by actionType. target and payload are cast per
 * action: 0 needs MainActivity and Button, 1 needs DispatchController and JSONObject, 2 needs
 * MainActivity and JSONObject, any other value needs MainActivity and Bitmap. A mismatch throws
 * ClassCastException on click.
 */
public final class ClickDispatcher implements View.OnClickListener {
   /**
    * Fixed at construction; each click runs the same branch.
    */
   public final int actionType;
   public final KeyEvent.Callback target;
   public final Object payload;

   public ClickDispatcher(KeyEvent.Callback target, Object payload, int actionType) {
      this.actionType = actionType;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void onClick(View view) {
      switch (this.actionType) {
         case 0:
            this.showVoiceDialog();
            break;
         case 1:
            this.openLoadOrder();
            break;
         case 2:
            this.showPostDetail();
            break;
         default:
            // Any actionType other than 0, 1 or 2 opens the image viewer for the bitmap, passing
            // null as the third argument.
            AppUtils.showImageViewer((MainActivity)this.target, (Bitmap)this.payload, null);
      }
   }

   /**
    * Shows a single-choice dialog of the voices in OnlineTts.VOICES, with the currently selected
    * voice pre-checked. Row taps go to DialogClickListener with mode 0, which also gets the
    * button. The positive button has a null listener, so it only closes the dialog.
    */
   private void showVoiceDialog() {
      MainActivity activity = (MainActivity)this.target;
      Button button = (Button)this.payload;
      // clone gives the dialog listener its own array, which shares its element objects with
      // OnlineTts.VOICES.
      ChoiceItem[] voices = OnlineTts.VOICES.clone();
      String[] labels = new String[voices.length];
      String selectedId = (String)OnlineTts.selectVoice(activity).id;
      // Defaults to row 0 when no voice id matches the selected one; if several ids match, the
      // last match is checked.
      int checked = 0;
      for (int i = 0; i < voices.length; i++) {
         // label and id are cast to String, so a voice with non-String fields throws
         // ClassCastException here.
         labels[i] = (String)voices[i].label;
         if (((String)voices[i].id).equals(selectedId)) {
            checked = i;
         }
      }

      // The title asks for the reminder voice and notes that tapping a row previews it; the button
      // reads "done".
      new AlertDialog.Builder(activity)
         .setTitle("提醒播报音色（点选试听）")
         .setSingleChoiceItems(labels, checked, new DialogClickListener(activity, voices, button, 0))
         .setPositiveButton("完成", null)
         .show();
   }

   /**
    * Finds the activity hosting the view and starts LoadOrderDetailActivity with the order
    * serialized to a JSON string under the extra "load_order_json".
    */
   private void openLoadOrder() {
      DispatchController orderView = (DispatchController)this.target;
      JSONObject order = (JSONObject)this.payload;
      Context context = orderView.getContext();
      // Unwrap context wrappers until the hosting activity is reached
      while (context != null && !(context instanceof Activity) && context instanceof ContextWrapper) {
         context = ((ContextWrapper)context).getBaseContext();
      }

      // If the unwrap chain ends at null or at a context that is not a ContextWrapper, activity
      // stays null and the click does nothing, with no toast.
      Activity activity = null;
      if (context instanceof Activity) {
         activity = (Activity)context;
      }

      if (activity != null) {
         // Any Throwable from building or starting the intent becomes a toast saying the order
         // detail cannot be opened, instead of a crash.
         try {
            Intent intent = new Intent(activity, LoadOrderDetailActivity.class);
            intent.putExtra("load_order_json", order.toString());
            activity.startActivity(intent);
         } catch (Throwable e) {
            orderView.toast("无法打开运单详情");
         }
      }
   }

   /**
    * Replaces the detail panel's content with one post. The order is title, optional badges, a
    * meta line, an optional review status, stats, content, an optional image, like and comment
    * buttons, then the comment section. The image and comments load asynchronously on
    * backgroundExecutor.
    */
   private void showPostDetail() {
      MainActivity activity = (MainActivity)this.target;
      Executor executor = activity.backgroundExecutor;
      JSONObject post = (JSONObject)this.payload;
      int textColor = activity.textColor;
      int secondaryColor = activity.mutedColor;
      ScrollView scroll = activity.detailScroll;
      ViewGroup detailPanel = activity.detailPanel;
      // Without both detail views nothing changes, and shownPost keeps its previous value.
      if (scroll == null || detailPanel == null) {
         return;
      }

      // shownPost is set before the id is checked, so a post with no id still becomes the shown
      // post.
      activity.shownPost = post;
      if (activity.forumPage != null) {
         activity.forumPage.setVisibility(View.GONE);
      }

      // The view is scrolled to the top and the panel emptied first, so none of the previous
      // post's views remain.
      scroll.setVisibility(View.VISIBLE);
      scroll.scrollTo(0, 0);
      detailPanel.removeAllViews();
      String postId = post.optString("id", "");
      // A missing or empty id only shows an "invalid post" toast and leaves the panel empty.
      if (postId.isEmpty()) {
         Toast.makeText(activity, "帖子信息无效", Toast.LENGTH_LONG).show();
      } else {
         TextView titleView = new TextView(activity);
         titleView.setText(post.optString("title", "无标题"));
         titleView.setTextSize(20.0F);
         titleView.setTextColor(textColor);
         titleView.setTypeface(Typeface.DEFAULT_BOLD);
         detailPanel.addView(titleView);
         TextView metaView = new TextView(activity);
         String category = post.optString("categoryName", "");
         // The author name goes through MainActivity.maskPhone before display; a missing name
         // defaults to "匿名" (anonymous).
         String author = MainActivity.maskPhone(post.optString("authorName", "匿名"));
         String createdAt = activity.formatTime(post.optString("createdAt", ""));

         boolean pinned = post.optBoolean("pinned", false);
         boolean featured = post.optBoolean("featured", false);
         // The badge row is added only when pinned or featured is true; both flags are read again
         // for addBadges with the same false defaults.
         if (pinned || featured) {
            LinearLayout badgeRow = LayoutHelper.alignedLayout(activity, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
            badgeRow.setPadding(0, activity.dp(6), 0, 0);
            activity.addBadges(badgeRow, post.optBoolean("pinned", false), post.optBoolean("featured", false));
            detailPanel.addView(badgeRow);
         }

         String categoryLabel = category;
         // An empty category is shown as "综合交流" (general discussion).
         if (category.isEmpty()) {
            categoryLabel = "综合交流";
         }

         StringBuffer metaBuilder = new StringBuffer();
         metaBuilder.append(categoryLabel);
         metaBuilder.append(" · ");
         metaBuilder.append(author);
         String meta = metaBuilder.toString();
         // Level details are added only for a positive authorLevel. For example, an empty
         // category, masked author A, level 3, level name "Pro" and 120 points give "综合交流 · A ·
         // Lv3 Pro · 120分". An empty level name drops the space and the name.
         int authorLevel = post.optInt("authorLevel", 0);
         if (authorLevel > 0) {
            String levelName = post.optString("authorLevelName", "");
            StringBuffer levelBuilder = new StringBuffer();
            levelBuilder.append(meta);
            levelBuilder.append(" · Lv");
            levelBuilder.append(authorLevel);
            levelBuilder.append(levelName.isEmpty() ? "" : " ".concat(levelName));
            levelBuilder.append(" · ");
            levelBuilder.append(post.optInt("authorPoints", 0));
            levelBuilder.append("分");
            meta = levelBuilder.toString();
         }

         // The formatted creation time is appended only when formatTime returns a non-empty
         // string.
         metaView.setText(!createdAt.isEmpty() ? meta + " · " + createdAt : meta);
         metaView.setTextSize(12.0F);
         metaView.setTextColor(secondaryColor);
         metaView.setPadding(0, activity.dp(6), 0, 0);
         detailPanel.addView(metaView);
         String status = post.optString("status", "");
         // Only "pending" and "rejected" get a status line; both say the post is visible only to
         // its author, and each uses its own colour.
         if ("pending".equals(status) || "rejected".equals(status)) {
            TextView statusView = new TextView(activity);
            String statusText;
            if ("pending".equals(status)) {
               statusText = "待审核 · 仅自己可见";
            } else {
               statusText = "已驳回 · 仅自己可见";
            }

            statusView.setText(statusText);
            statusView.setTextSize(12.0F);
            int statusColor;
            if ("pending".equals(status)) {
               statusColor = Color.parseColor("#835C0C");
            } else {
               statusColor = Color.parseColor("#962525");
            }

            statusView.setTextColor(statusColor);
            statusView.setPadding(0, activity.dp(4), 0, 0);
            detailPanel.addView(statusView);
         }

         // viewCount holds the post's viewCount plus one, so viewCount 40 stores 41.
         activity.viewCount = post.optInt("viewCount", 0) + 1;
         // The counts are kept on the activity so the stats line can be redrawn without re-reading
         // the post.
         activity.likeCount = post.optInt("likeCount", 0);
         activity.commentCount = post.optInt("commentCount", 0);
         TextView statsView = new TextView(activity);
         statsView.setTextSize(12.0F);
         statsView.setTextColor(secondaryColor);
         statsView.setPadding(0, activity.dp(6), 0, 0);
         // The stats view is stored as activity.statsText before updateStatsText is called with the
         // like count.
         activity.statsText = statsView;
         detailPanel.addView(statsView);
         activity.updateStatsText(activity.likeCount);
         TextView contentView = new TextView(activity);
         contentView.setText(post.optString("content", ""));
         contentView.setTextSize(15.0F);
         contentView.setTextColor(textColor);
         contentView.setPadding(0, activity.dp(10), 0, activity.dp(12));
         detailPanel.addView(contentView);
         // The image section is added only when imageUrl is non-empty. ImageLoadTask receives the
         // box, the loading text and the image view so it can update them once loading finishes.
         // Taps on the image go to MainClickListener with mode 8.
         String imageUrl = post.optString("imageUrl", "");
         if (!imageUrl.isEmpty()) {
            LinearLayout imageBox = LayoutHelper.orientedLayout(activity, LinearLayout.VERTICAL);
            imageBox.setPadding(0, 0, 0, activity.dp(12));
            TextView loadingView = new TextView(activity);
            loadingView.setText("图片加载中...");
            loadingView.setTextSize(13.0F);
            loadingView.setTextColor(secondaryColor);
            imageBox.addView(loadingView);
            ImageView imageView = new ImageView(activity);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setClickable(true);
            imageView.setOnClickListener(new MainClickListener(activity, 8));
            imageBox.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView hintView = new TextView(activity);
            hintView.setText("点击图片可放大、分享");
            hintView.setTextSize(12.0F);
            hintView.setTextColor(secondaryColor);
            hintView.setPadding(0, activity.dp(6), 0, 0);
            imageBox.addView(hintView);
            detailPanel.addView(imageBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            executor.execute(new ImageLoadTask(activity, imageUrl, postId, imageBox, loadingView, imageView));
         }

         // Both buttons use width 0 with weight 1, so they split the row equally; the like
         // button's 6dp right margin is the gap between them.
         LinearLayout buttonRow = LayoutHelper.orientedLayout(activity, LinearLayout.HORIZONTAL);
         detailPanel.addView(buttonRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         Button likeButton = new Button(activity);
         likeButton.setAllCaps(false);
         likeButton.setTextSize(14.0F);
         likeButton.setTextColor(Color.WHITE);
         likeButton.setTypeface(Typeface.DEFAULT_BOLD);
         likeButton.setBackground(activity.createStateDrawable(false));
         StringBuffer likeLabel;
         String likeText;
         // The label is "已赞 " (liked) when likedByViewer is true, otherwise "点赞 " (like), each
         // with a trailing space.
         if (post.optBoolean("likedByViewer", false)) {
            likeLabel = new StringBuffer();
            likeLabel.append("已赞");
            likeLabel.append(" ");
            likeText = likeLabel.toString();
         } else {
            likeLabel = new StringBuffer();
            likeLabel.append("点赞");
            likeLabel.append(" ");
            likeText = likeLabel.toString();
         }

         likeButton.setText(likeText);
         // LikeClickListener gets the post JSON and the button itself, so it has both to update on
         // a tap.
         likeButton.setOnClickListener(new LikeClickListener(activity, postId, post, likeButton));
         LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
         likeParams.rightMargin = activity.dp(6);
         buttonRow.addView(likeButton, likeParams);
         Button commentButton = new Button(activity);
         commentButton.setAllCaps(false);
         commentButton.setTextSize(14.0F);
         commentButton.setTextColor(Color.WHITE);
         commentButton.setTypeface(Typeface.DEFAULT_BOLD);
         commentButton.setBackground(activity.createStateDrawable(false));
         commentButton.setText("发表评论");
         // The comment button hands the post id to TabClickListener with mode 3.
         commentButton.setOnClickListener(new TabClickListener(activity, postId, 3));
         LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
         buttonRow.addView(commentButton, commentParams);
         TextView commentsHeader = new TextView(activity);
         commentsHeader.setText("评论");
         commentsHeader.setTextSize(16.0F);
         commentsHeader.setTextColor(textColor);
         commentsHeader.setTypeface(Typeface.DEFAULT_BOLD);
         commentsHeader.setPadding(0, activity.dp(14), 0, activity.dp(8));
         detailPanel.addView(commentsHeader);
         TextView commentsStatus = new TextView(activity);
         commentsStatus.setText("正在加载评论...");
         commentsStatus.setTextSize(13.0F);
         commentsStatus.setTextColor(secondaryColor);
         commentsStatus.setPadding(0, 0, 0, activity.dp(8));
         // The comment status view and comment list are stored on the activity and replaced each
         // time a post is shown.
         activity.commentStatusText = commentsStatus;
         detailPanel.addView(commentsStatus);
         LinearLayout commentList = new LinearLayout(activity);
         commentList.setOrientation(LinearLayout.VERTICAL);
         activity.commentList = commentList;
         detailPanel.addView(commentList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         if (postId.isEmpty()) {
            commentsStatus.setText("帖子信息无效");
         } else {
            // CommentLoadTask fills commentList and updates commentsStatus for this post, starting
            // with the argument 1.
            executor.execute(new CommentLoadTask(activity, postId, commentList, commentsStatus, 1));
         }
      }
   }
}
