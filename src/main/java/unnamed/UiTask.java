/*
 * Runs one of several small tasks selected by kind, with the three Object slots cast to whatever
 * that kind needs. Kind 5 downsamples, rotates and re-encodes a picked image, then passes the
 * bytes to a kind 8 task through runOnUiThread, which validates them and starts the send. Kind 2
 * decodes chat image bytes and posts ImageBindTask to the panel's handler. The remaining kinds
 * load the emoji font, build the overlay banner, forward socket closures, or render forum lists
 * and error toasts.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runnable that runs one of several small UI or background actions, chosen by kind. */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind comes last in the arguments; each case reads first, second and third with its own
     * casts, so a mismatched kind throws ClassCastException.
     */
    public UiTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // Each case casts first, second and third to its own types; any kind above 10 falls to
        // default, the like-failure handler.
        switch (kind) {
                case 0:

                    SecureSessionStore sessionStore = (SecureSessionStore) first;
                    androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback loaderCallback = (androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback) second;
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) third;
                    try {
                                // sessionStore.target supplies the Context used to build the font
                                // provider.
                                FontMetadataLoader provider = VoiceDataUtils.createEmojiConfig((Context) sessionStore.target);
                                // A missing provider is thrown here and caught below, so it is
                                // reported through loaderCallback like any other load failure.
                                if (provider == null) {
                                    throw new java.lang.RuntimeException("EmojiCompat font provider not available on this device.");
                                }
                                // The executor is handed to the provider under its lock before
                                // load is called.
                                synchronized (provider.lock) {
                                    provider.executor = executor;
                                }
                                // LoadCallbackRelay pairs the caller's callback with the same
                                // executor.
                                LoadCallbackRelay worker = new LoadCallbackRelay(loaderCallback, executor);
                                // On success executor stays open for the relay; only the failure path
                                // shuts it down here.
                                provider.load(worker);
                    } catch (java.lang.Throwable error) {
                                // Any failure, including the missing provider thrown above, is
                                // reported to onFailed and then the executor is shut down.
                                loaderCallback.onFailed(error);
                                executor.shutdown();
                    }

                    break;

                case 1:

                    android.content.Context context = (android.content.Context) first;
                    String message = (String) second;
                    String details = (String) third;
                    // Without the overlay permission nothing is shown and the task ends silently;
                    // the same happens when no WindowManager is available.
                    if (android.provider.Settings.canDrawOverlays(context)) {
                                android.view.WindowManager windowManager = context.getSystemService(android.view.WindowManager.class);
                                if (windowManager != null) {
                                    // Any banner already shown is dismissed first, before the new
                                    // one is built.
                                    DialogHelper.dismiss();
                                    android.widget.LinearLayout box = new android.widget.LinearLayout(context);
                                    box.setOrientation(android.widget.LinearLayout.VERTICAL);
                                    android.graphics.drawable.GradientDrawable rounded = new android.graphics.drawable.GradientDrawable();
                                    // Rounded, partly transparent background with a 1 dp outline.
                                    rounded.setCornerRadius(DialogHelper.dp(context, 18));
                                    rounded.setColor(0xB3FFFFFF);
                                    rounded.setStroke(DialogHelper.dp(context, 1), 0xFF12707E);
                                    box.setBackground(rounded);
                                    int pad = DialogHelper.dp(context, 16);
                                    box.setPadding(pad, pad, pad, pad);
                                    android.widget.LinearLayout header = new android.widget.LinearLayout(context);
                                    header.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                                    header.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                    android.widget.TextView titleText = new android.widget.TextView(context);
                                    titleText.setText("运单大厅：".concat("运单大厅"));
                                    titleText.setTextColor(0xFF12707E);
                                    titleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
                                    titleText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                                    titleText.setSingleLine(true);
                                    titleText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                    // Zero width with weight 1 lets the title take all the space
                                    // the close label leaves, ellipsizing when too long.
                                    header.addView(titleText, new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                                    android.widget.TextView closeText = new android.widget.TextView(context);
                                    closeText.setText("关闭");
                                    closeText.setTextColor(0xFF12707E);
                                    closeText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                                    closeText.setPadding(DialogHelper.dp(context, 12), 0, 0, 0);
                                    // Tapping the close label removes the banner through
                                    // DialogHelper.
                                    closeText.setOnClickListener(new DismissClickListener(1));
                                    header.addView(closeText, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                                    box.addView(header);
                                    android.widget.TextView body = new android.widget.TextView(context);
                                    // The message is limited to two lines and the details to five,
                                    // each ending in an ellipsis when cut.
                                    body.setText(message);
                                    body.setTextColor(0xFF12707E);
                                    body.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                                    body.setPadding(0, DialogHelper.dp(context, 8), 0, 0);
                                    body.setMaxLines(2);
                                    body.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                    box.addView(body);
                                    android.widget.TextView detail = new android.widget.TextView(context);
                                    detail.setText(details);
                                    detail.setTextColor(0xFF4A4A4A);
                                    detail.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                                    detail.setPadding(0, DialogHelper.dp(context, 8), 0, 0);
                                    detail.setMaxLines(5);
                                    detail.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                    box.addView(detail);
                                    android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
                                    // Width is the screen width minus 32 dp, capped at 420 dp; for
                                    // example, with widthPixels 1080, dp(32) = 96 and dp(420) =
                                    // 1260, the banner is min(984, 1260) = 984 pixels wide.
                                    int max = Math.min(context.getResources().getDisplayMetrics().widthPixels - DialogHelper.dp(context, 32), DialogHelper.dp(context, 420));
                                    lp.width = max;
                                    lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                                    lp.type = android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                                    lp.format = android.graphics.PixelFormat.TRANSLUCENT;
                                    // Not focusable and not touch-modal, so keyboard input stays
                                    // with the window underneath and touches outside the banner
                                    // pass through to other windows.
                                    lp.flags = android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                                    lp.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
                                    lp.x = 0;
                                    // Placed at the top centre, 56 dp down from the top edge.
                                    lp.y = DialogHelper.dp(context, 56);
                                    // OverlayDragListener is given lp and windowManager, the same
                                    // objects used to attach the banner.
                                    box.setOnTouchListener(new OverlayDragListener(lp, windowManager, context));
                                    windowManager.addView(box, lp);
                                    // Recorded in DialogHelper.overlayView, and dismissRunnable is
                                    // scheduled on DialogHelper.handler to run 6000 ms after the
                                    // banner is added.
                                    DialogHelper.overlayView = box;
                                    DialogHelper.handler.postDelayed(DialogHelper.dismissRunnable, 6000L);
                                }
                    }

                    break;

                case 2:

                    ChatPanel panel = (ChatPanel) first;
                    byte[] imageBytes = (byte[]) second;
                    ImageView target = (ImageView) third;
                    android.graphics.Bitmap bitmap = null;
                    try {
                                android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                                // The first pass reads only the image dimensions, allocating no
                                // pixels, to pick a sample size.
                                bounds.inJustDecodeBounds = true;
                                android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
                                int sample = 1;
                                // Doubles the sample until the longer side divided by it is at
                                // most 960; for example, 4000x3000 gives 4000, 2000, 1000, then
                                // 500 at sample 8. If the bounds pass leaves width or height at 0,
                                // the sample stays 1.
                                while (bounds.outWidth > 0 && bounds.outHeight > 0 && (Math.max(bounds.outWidth, bounds.outHeight) / sample) > 960) {
                                    sample *= 2;
                                }
                                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                                options.inSampleSize = sample;
                                // The second pass decodes pixels at 1/sample of each dimension.
                                bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                    } catch (Throwable error) {
                                // Decode errors, including OutOfMemoryError, are logged and leave
                                // bitmap null.
                                android.util.Log.w("ForumChatView", "chat image decode failed: " + error);
                    }
                    // Always posted to the panel's handler, even with a null bitmap, together with
                    // the original bytes and the target view.
                    panel.handler.post(new ImageBindTask(panel, bitmap, target, imageBytes, 0));

                    break;

                case 3:

                    MainThreadCallback chatCallback = (MainThreadCallback) first;
                    okhttp3.WebSocket chatSocket = (okhttp3.WebSocket) second;
                    okhttp3.Response chatResponse = (okhttp3.Response) third;
                    // Forwards a closed chat WebSocket and its response to ChatPanel, using the
                    // callback's host as the panel.
                    ChatPanel.handleClose((ChatPanel)chatCallback.host, chatSocket, chatResponse);
                    break;

                case 4:

                    MainThreadCallback hallCallback = (MainThreadCallback) first;
                    okhttp3.WebSocket hallSocket = (okhttp3.WebSocket) second;
                    okhttp3.Response hallResponse = (okhttp3.Response) third;
                    // Same forwarding as kind 3, but to DispatchController.
                    DispatchController.onSocketClosed((DispatchController)hallCallback.host, hallSocket, hallResponse);
                    break;

                case 5:

                    // Does three content-resolver reads, a full decode and a JPEG encode, then
                    // switches to the UI thread through runOnUiThread.
                    MainActivity pickActivity = (MainActivity) first;
                    Uri imageUri = (Uri) second;
                    ChatPanel chatPanel = (ChatPanel) third;
                    // Stays null unless every step succeeds; any exception or OutOfMemoryError
                    // below is swallowed and null is passed on.
                    byte[] resultBytes = null;
                    try {
                        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        // The content stream is opened three times, once each for bounds, pixels
                        // and EXIF, because each read consumes its stream; try-with-resources
                        // closes each one.
                        try (java.io.InputStream is = pickActivity.getContentResolver().openInputStream(imageUri)) {
                            if (is != null) android.graphics.BitmapFactory.decodeStream(is, null, bounds);
                        }
                        // An unreadable image, where the bounds pass leaves width or height at 0,
                        // skips straight to the hand-off with null.
                        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                            int sample = 1;
                            // Power-of-two sample that brings the longer side to at most 2560; for
                            // example, a 6000-pixel side goes 6000, 3000, then 1500 at sample 4.
                            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2560) {
                                sample *= 2;
                            }
                            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                            opts.inSampleSize = sample;
                            Bitmap bm = null;
                            try (java.io.InputStream is = pickActivity.getContentResolver().openInputStream(imageUri)) {
                                if (is != null) bm = android.graphics.BitmapFactory.decodeStream(is, null, opts);
                            }
                            if (bm != null) {
                                int orientation = android.media.ExifInterface.ORIENTATION_NORMAL;
                                // If reading EXIF fails, orientation keeps ORIENTATION_NORMAL and
                                // the image is used unrotated.
                                try (java.io.InputStream is = pickActivity.getContentResolver().openInputStream(imageUri)) {
                                    if (is != null) {
                                        android.media.ExifInterface exif = new android.media.ExifInterface(is);
                                        orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
                                    }
                                } catch (Exception ignored) {}
                                android.graphics.Matrix rotation = new android.graphics.Matrix();
                                switch (orientation) {
                                    case android.media.ExifInterface.ORIENTATION_ROTATE_90: rotation.postRotate(90); break;
                                    case android.media.ExifInterface.ORIENTATION_ROTATE_180: rotation.postRotate(180); break;
                                    case android.media.ExifInterface.ORIENTATION_ROTATE_270: rotation.postRotate(270); break;
                                    // Normal, flipped, transverse and undefined orientations all
                                    // get no rotation; only the three pure rotations are applied.
                                    default: rotation = null; break;
                                }
                                if (rotation != null) {
                                    Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotation, true);
                                    // createBitmap can return the source itself, so the old bitmap
                                    // is recycled only when a new one was made.
                                    if (rotated != bm) bm.recycle();
                                    bm = rotated;
                                }
                                int bw = bm.getWidth(), bh = bm.getHeight();
                                // Caps the longer side at 2560 after decoding, keeping the aspect
                                // ratio; for example, 3000x2000 scales by 0.8533 to 2560x1707.
                                if (Math.max(bw, bh) > 2560) {
                                    float scale = 2560.0F / Math.max(bw, bh);
                                    // Math.max(1, ...) keeps a very thin image from rounding to a
                                    // zero-pixel side.
                                    Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bw * scale)), Math.max(1, Math.round(bh * scale)), true);
                                    if (scaled != bm) bm.recycle();
                                    bm = scaled;
                                }
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // Re-encoded as JPEG at quality 92 whatever the source format, and
                                // the bitmap is recycled once its bytes are taken.
                                bm.compress(Bitmap.CompressFormat.JPEG, 92, bos);
                                byte[] fileData = bos.toByteArray();
                                bm.recycle();
                                resultBytes = fileData;
                            }
                        }
                    } catch (Exception | OutOfMemoryError e) {
                    }
                    // Continues as kind 8 on the UI thread with the JPEG bytes or null.
                    pickActivity.runOnUiThread(new UiTask(pickActivity, chatPanel, resultBytes, 8));

                    break;

                case 6:

                    MainActivity mineActivity = (MainActivity) first;
                    String listName = (String) second;
                    JSONObject mineResponse = (JSONObject) third;
                    // listName picks the list the response fills; any unrecognised value renders the
                    // profile.
                    if ("posts".equals(listName)) {
                        // The posts list renders both the circle filters and the post list from
                        // one response.
                        mineActivity.renderCircleFilters(mineResponse.optJSONArray("categories"));
                        mineActivity.renderPostList(mineResponse.optJSONArray("posts"));
                    } else if ("comments".equals(listName)) {
                        JSONArray comments = mineResponse.optJSONArray("comments");
                        int textColor = mineActivity.textColor;
                        // showEmptyState supplies the list container; cards are added only when it
                        // and the comments array are both non-null.
                        ViewGroup list = mineActivity.showEmptyState("暂无回复");
                        if (list != null && comments != null) {
                            for (int i = 0; i < comments.length(); i++) {
                                JSONObject comment = comments.optJSONObject(i);
                                // Entries that are not JSON objects are skipped.
                                if (comment == null) continue;
                                ViewGroup card = mineActivity.createCardLayout();
                                TextView title = new TextView(mineActivity);
                                title.setText(comment.optString("postTitle", "帖子"));
                                title.setTextSize(15); title.setTextColor(textColor);
                                title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                                card.addView(title);
                                TextView content = new TextView(mineActivity);
                                content.setText(comment.optString("content", ""));
                                content.setTextSize(14); content.setTextColor(textColor);
                                content.setPadding(0, mineActivity.dp(6), 0, mineActivity.dp(6));
                                card.addView(content);
                                TextView meta = new TextView(mineActivity);
                                String status = comment.optString("status", "");
                                // Any status other than approved or rejected, including a missing
                                // one, gets the third label.
                                String label = "approved".equals(status) ? "已通过" : "rejected".equals(status) ? "已驳回" : "待审核";
                                meta.setText(label + " · 赞 " + comment.optInt("likeCount", 0) + " · " + mineActivity.formatTime(comment.optString("createdAt", "")));
                                meta.setTextSize(12); meta.setTextColor(mineActivity.mutedColor);
                                card.addView(meta);
                                list.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                            // The status text is hidden only when at least one comment came back.
                            if (comments.length() > 0 && mineActivity.forumStatusText != null) mineActivity.forumStatusText.setVisibility(View.GONE);
                        }
                    } else if ("likes".equals(listName)) {
                        // likes and received share renderLikeList; only the boolean argument
                        // differs between them.
                        mineActivity.renderLikeList(mineResponse.optJSONArray("likes"), false);
                    } else if ("received".equals(listName)) {
                        mineActivity.renderLikeList(mineResponse.optJSONArray("likes"), true);
                    } else if ("settings".equals(listName)) {
                        mineActivity.renderForumSettings(mineResponse);
                    } else {
                        mineActivity.renderProfile(mineResponse);
                    }

                    break;

                case 7:

                    MainActivity forumActivity = (MainActivity) first;
                    JSONArray categories = (JSONArray) second;
                    JSONArray posts = (JSONArray) third;
                    // Fills the filters and post list from arrays the caller already extracted.
                    forumActivity.renderCircleFilters(categories);
                    forumActivity.renderPostList(posts);

                    break;

                case 8:

                    MainActivity sendActivity = (MainActivity) first;
                    ChatPanel sendPanel = (ChatPanel) second;
                    byte[] jpeg = (byte[]) third;
                    // With no panel, the send is dropped without any message.
                    if (sendPanel == null) return;
                    // Null or empty bytes, as kind 5 produces on failure, get a long toast through
                    // the activity; any result under 12 bytes gets the same text as a short toast
                    // on the panel.
                    if (jpeg == null || jpeg.length == 0) {
                        Toast.makeText(sendActivity, "图片处理失败，请换一张", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (jpeg.length < 12) {
                        ToastUtils.show(sendPanel, "图片处理失败，请换一张", Toast.LENGTH_SHORT);
                        return;
                    }
                    // Only one image send at a time; sendingImage is set just below and checked
                    // here.
                    if (sendPanel.sendingImage) {
                        ToastUtils.show(sendPanel, "上一张图片还在发送，请稍候", Toast.LENGTH_SHORT);
                        return;
                    }
                    // Without a chat session the image is not sent.
                    if (sendPanel.session == null) {
                        ToastUtils.show(sendPanel, "聊天未连接，请稍候", Toast.LENGTH_SHORT);
                        return;
                    }
                    // Blocks a second image send while this one is in flight.
                    sendPanel.sendingImage = true;
                    // The progress toast uses the panel's own context.
                    Toast.makeText(sendPanel.getContext(), "图片发送中…", Toast.LENGTH_SHORT).show();
                    // MessageDispatchTask kind 0 sends the bytes on its own named thread.
                    new Thread(new MessageDispatchTask(sendPanel, jpeg, 0), "forum-chat-image-send").start();

                    break;

                case 9:

                    MainActivity postActivity = (MainActivity) first;
                    String postStatus = (String) second;
                    TextView imageLabel = (TextView) third;
                    // The toast text depends on the status: rejected, pending, or anything else,
                    // which is treated as a plain success.
                    Toast.makeText(postActivity, "rejected".equals(postStatus) ? "内容未通过审核，已被驳回" : ("pending".equals(postStatus) ? "发布成功，待审核通过后所有人可见" : "发布成功"), Toast.LENGTH_LONG).show();
                    // Clears the chosen image and its name, refreshes the label, then reloads the
                    // post list.
                    postActivity.selectedImageUri = null; postActivity.postImageName = "";
                    postActivity.updateImageLabel(imageLabel);
                    postActivity.refreshForumPosts();

                    break;

                case 10:

                    LinearLayout commentList = (LinearLayout) first;
                    TextView commentStatus = (TextView) second;
                    Exception commentError = (Exception) third;
                    // Only updates while commentList still has a parent, so a detached comment view is
                    // left alone.
                    if (commentList.getParent() != null) commentStatus.setText("评论加载失败：" + ErrorMessages.describe(commentError));
                    break;

                // Default covers every kind above 10 as well as any negative kind.
                default:

                    MainActivity likeActivity = (MainActivity) first;
                    Button likeButton = (Button) second;
                    Exception likeError = (Exception) third;
                    // The like button is enabled again so the tap can be retried, and the error is
                    // shown through ErrorMessages.describe.
                    likeButton.setEnabled(true);
                    Toast.makeText(likeActivity, "点赞失败：" + ErrorMessages.describe(likeError), Toast.LENGTH_LONG).show();
                    break;

        }
    }
}
