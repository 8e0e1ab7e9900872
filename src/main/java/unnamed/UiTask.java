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
    /**
     * Selects the branch run() takes; the types cast from first, second and third depend on it,
     * and a mismatch fails with ClassCastException at run time.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public UiTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object a = this.first;
        Object b = this.second;
        Object c = this.third;
        // Each case casts a, b and c to its own types; any kind above 10 falls to default, the
        // like-failure handler.
        switch (kind) {
                case 0:

                    SecureSessionStore s = (SecureSessionStore) a;
                    androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback ex = (androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback) b;
                    ThreadPoolExecutor listenerExecutor2 = (ThreadPoolExecutor) c;
                    try {
                                java.util.concurrent.ThreadPoolExecutor exec = listenerExecutor2;
                                FontMetadataLoader provider = VoiceDataUtils.createEmojiConfig((Context) s.target);
                                // A missing provider is thrown here and caught below, so it is
                                // reported through ex like any other load failure.
                                if (provider == null) {
                                    throw new java.lang.RuntimeException("EmojiCompat font provider not available on this device.");
                                }
                                FontMetadataLoader ws = provider;
                                // Set under the loader's lock, which guards executor.
                                synchronized (ws.lock) {
                                    ws.executor = exec;
                                }
                                LoadCallbackRelay worker = new LoadCallbackRelay(ex, exec);
                                // On success exec stays open for the relay; only the failure path
                                // shuts it down here.
                                provider.load(worker);
                    } catch (java.lang.Throwable th) {
                                // No load will run on the executor after a failure, so it is shut
                                // down after reporting.
                                ex.onFailed(th);
                                listenerExecutor2.shutdown();
                    }

                    break;

                case 1:

                    android.content.Context cx = (android.content.Context) a;
                    String tp = (String) b;
                    String tb = (String) c;
                    // Without overlay permission nothing is shown and nothing is reported.
                    if (android.provider.Settings.canDrawOverlays(cx)) {
                                android.view.WindowManager wm = (android.view.WindowManager) cx.getSystemService(android.view.WindowManager.class);
                                if (wm != null) {
                                    // Removes any banner still showing, so
                                    // DialogHelper.overlayView only ever tracks one view.
                                    DialogHelper.dismiss();
                                    android.widget.LinearLayout box = new android.widget.LinearLayout(cx);
                                    box.setOrientation(android.widget.LinearLayout.VERTICAL);
                                    android.graphics.drawable.GradientDrawable rounded = new android.graphics.drawable.GradientDrawable();
                                    rounded.setCornerRadius(DialogHelper.dp(cx, 18));
                                    // Alpha 0xB3 makes the white background about 70% opaque
                                    // (179/255).
                                    rounded.setColor(0xB3FFFFFF);
                                    rounded.setStroke(DialogHelper.dp(cx, 1), 0xFF12707E);
                                    box.setBackground(rounded);
                                    int pad = DialogHelper.dp(cx, 16);
                                    box.setPadding(pad, pad, pad, pad);
                                    android.widget.LinearLayout header = new android.widget.LinearLayout(cx);
                                    header.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                                    header.setGravity(android.view.Gravity.CENTER_VERTICAL);
                                    android.widget.TextView titleText = new android.widget.TextView(cx);
                                    titleText.setText("运单大厅：".concat("运单大厅"));
                                    titleText.setTextColor(0xFF12707E);
                                    titleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
                                    titleText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                                    titleText.setSingleLine(true);
                                    titleText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                    // Width 0 with weight 1 gives the title the rest of the row,
                                    // so the close text keeps its size and the title ellipsizes
                                    // instead.
                                    header.addView(titleText, new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                                    android.widget.TextView closeText = new android.widget.TextView(cx);
                                    closeText.setText("关闭");
                                    closeText.setTextColor(0xFF12707E);
                                    closeText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                                    closeText.setPadding(DialogHelper.dp(cx, 12), 0, 0, 0);
                                    closeText.setOnClickListener(new DismissClickListener(1));
                                    header.addView(closeText, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                                    box.addView(header);
                                    android.widget.TextView body = new android.widget.TextView(cx);
                                    body.setText(tp);
                                    body.setTextColor(0xFF12707E);
                                    body.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                                    body.setPadding(0, DialogHelper.dp(cx, 8), 0, 0);
                                    body.setMaxLines(2);
                                    body.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                    box.addView(body);
                                    android.widget.TextView detail = new android.widget.TextView(cx);
                                    detail.setText(tb);
                                    detail.setTextColor(0xFF4A4A4A);
                                    detail.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
                                    detail.setPadding(0, DialogHelper.dp(cx, 8), 0, 0);
                                    detail.setMaxLines(5);
                                    detail.setEllipsize(android.text.TextUtils.TruncateAt.END);
                                    box.addView(detail);
                                    android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
                                    // Screen width minus 16dp on each side, capped at 420dp; e.g.
                                    // 1080px at density 3 gives min(1080-96, 1260) = 984px.
                                    int max = Math.min(cx.getResources().getDisplayMetrics().widthPixels - DialogHelper.dp(cx, 32), DialogHelper.dp(cx, 420));
                                    lp.width = max;
                                    lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                                    lp.type = android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                                    lp.format = android.graphics.PixelFormat.TRANSLUCENT;
                                    // NOT_FOCUSABLE leaves key input with the app below, and
                                    // NOT_TOUCH_MODAL passes touches outside the banner through.
                                    lp.flags = android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                                    lp.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
                                    lp.x = 0;
                                    lp.y = DialogHelper.dp(cx, 56);
                                    // The drag listener must get the same lp instance that addView
                                    // receives.
                                    box.setOnTouchListener(new OverlayDragListener(lp, wm, cx));
                                    wm.addView(box, lp);
                                    // Recorded so DialogHelper.dismiss() can remove it later.
                                    DialogHelper.overlayView = box;
                                    // Schedules the auto-dismiss 6 seconds after showing.
                                    DialogHelper.handler.postDelayed(DialogHelper.dismissRunnable, 6000L);
                                }
                    }

                    break;

                case 2:

                    ChatPanel panel = (ChatPanel) a;
                    byte[] src = (byte[]) b;
                    ImageView target = (ImageView) c;
                    android.graphics.Bitmap chatBm = null;
                    try {
                                android.graphics.BitmapFactory.Options bo = new android.graphics.BitmapFactory.Options();
                                // This first pass reads only the dimensions and allocates no
                                // pixels.
                                bo.inJustDecodeBounds = true;
                                android.graphics.BitmapFactory.decodeByteArray(src, 0, src.length, bo);
                                int sample = 1;
                                // Doubles the sample until the long side fits 960px; e.g.
                                // 4000x3000 gives 1000 at 4, so sample is 8. If bounds could not
                                // be read, sample stays 1.
                                while (bo.outWidth > 0 && bo.outHeight > 0 && (Math.max(bo.outWidth, bo.outHeight) / sample) > 960) {
                                    sample *= 2;
                                }
                                android.graphics.BitmapFactory.Options dro = new android.graphics.BitmapFactory.Options();
                                dro.inSampleSize = sample;
                                chatBm = android.graphics.BitmapFactory.decodeByteArray(src, 0, src.length, dro);
                    } catch (Throwable t) {
                                android.util.Log.w("ForumChatView", "chat image decode failed: " + t);
                    }
                    // Binding goes through panel.handler rather than this thread.
                    panel.handler.post(new ImageBindTask(panel, chatBm, target, src, 0));

                    break;

                case 3:

                    MainThreadCallback c3 = (MainThreadCallback) a;
                    okhttp3.WebSocket cws = (okhttp3.WebSocket) b;
                    okhttp3.Response data = (okhttp3.Response) c;
                    // host is cast to ChatPanel here and to DispatchController in case 4, so the
                    // callback's host must match the kind used.
                    ChatPanel.handleClose((ChatPanel)c3.host, cws, data);
                    break;

                case 4:

                    MainThreadCallback c4 = (MainThreadCallback) a;
                    okhttp3.WebSocket tws = (okhttp3.WebSocket) b;
                    okhttp3.Response resp = (okhttp3.Response) c;
                    DispatchController.onSocketClosed((DispatchController)c4.host, tws, resp);
                    break;

                case 5:

                    MainActivity c5 = (MainActivity) a;
                    Uri src2 = (Uri) b;
                    ChatPanel panel2 = (ChatPanel) c;
                    boolean debugMode = MainActivity.debugEnabled;
                    byte[] resultBytes = null;
                    try {
                        android.graphics.BitmapFactory.Options bo = new android.graphics.BitmapFactory.Options();
                        bo.inJustDecodeBounds = true;
                        // The stream is opened anew for each pass because decoding consumes it.
                        try (java.io.InputStream is = c5.getContentResolver().openInputStream(src2)) {
                            if (is != null) android.graphics.BitmapFactory.decodeStream(is, null, bo);
                        }
                        if (bo.outWidth > 0 && bo.outHeight > 0) {
                            int sample = 1;
                            // Same halving with a 2560px limit; e.g. 6000x4000 gives 1500 at 4, so
                            // sample is 4.
                            while (Math.max(bo.outWidth, bo.outHeight) / sample > 2560) {
                                sample *= 2;
                            }
                            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                            opts.inSampleSize = sample;
                            Bitmap bm = null;
                            try (java.io.InputStream is = c5.getContentResolver().openInputStream(src2)) {
                                if (is != null) bm = android.graphics.BitmapFactory.decodeStream(is, null, opts);
                            }
                            if (bm != null) {
                                int orientation = android.media.ExifInterface.ORIENTATION_NORMAL;
                                // Any failure reading EXIF leaves ORIENTATION_NORMAL, so the image
                                // is sent as decoded.
                                try (java.io.InputStream is = c5.getContentResolver().openInputStream(src2)) {
                                    if (is != null) {
                                        android.media.ExifInterface exif = new android.media.ExifInterface(is);
                                        orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
                                    }
                                } catch (Exception ignored) {}
                                android.graphics.Matrix m = new android.graphics.Matrix();
                                switch (orientation) {
                                    case android.media.ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                                    case android.media.ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                                    case android.media.ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                                    // Other orientation values, flips included, leave the bitmap
                                    // unrotated.
                                    default: m = null; break;
                                }
                                if (m != null) {
                                    Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                                    // createBitmap may return the same instance; recycling it then
                                    // would destroy the result.
                                    if (rotated != bm) bm.recycle();
                                    bm = rotated;
                                }
                                int bw = bm.getWidth(), bh = bm.getHeight();
                                // Exact final cap after sampling; e.g. 3000x2000 gets scale 0.853
                                // and becomes 2560x1707. Math.max keeps a very thin side at least
                                // 1px.
                                if (Math.max(bw, bh) > 2560) {
                                    float scale = 2560.0F / Math.max(bw, bh);
                                    Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bw * scale)), Math.max(1, Math.round(bh * scale)), true);
                                    if (scaled != bm) bm.recycle();
                                    bm = scaled;
                                }
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // Always re-encodes as JPEG quality 92, whatever the source
                                // format; transparency is lost.
                                bm.compress(Bitmap.CompressFormat.JPEG, 92, bos);
                                byte[] fileData = bos.toByteArray();
                                bm.recycle();
                                resultBytes = fileData;
                            }
                        }
                    } catch (Exception | OutOfMemoryError e) {
                    }
                    final byte[] bytes = resultBytes;
                    // Hands the result to kind 8 on the UI thread; null means failure.
                    c5.runOnUiThread(new UiTask(c5, panel2, bytes, 8));

                    break;

                case 6:

                    MainActivity c6 = (MainActivity) a;
                    String s6 = (String) b;
                    JSONObject resp5 = (JSONObject) c;
                    boolean debugMode2 = MainActivity.debugEnabled;
                    // s6 picks the list the response fills; any unrecognised value renders the
                    // profile.
                    if ("posts".equals(s6)) {
                        c6.renderCircleFilters(resp5.optJSONArray("categories"));
                        c6.renderPostList(resp5.optJSONArray("posts"));
                    } else if ("comments".equals(s6)) {
                        JSONArray comms = resp5.optJSONArray("comments");
                        int color5 = c6.textColor;
                        ViewGroup list5 = c6.showEmptyState("暂无回复");
                        // A null list or missing array skips rendering, leaving whatever
                        // showEmptyState set up.
                        if (list5 != null && comms != null) {
                            for (int i = 0; i < comms.length(); i++) {
                                JSONObject comm = comms.optJSONObject(i);
                                if (comm == null) continue;
                                ViewGroup card = c6.createCardLayout();
                                TextView title = new TextView(c6);
                                title.setText(comm.optString("postTitle", "帖子"));
                                title.setTextSize(15); title.setTextColor(color5);
                                title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                                card.addView(title);
                                TextView content = new TextView(c6);
                                content.setText(comm.optString("content", ""));
                                content.setTextSize(14); content.setTextColor(color5);
                                content.setPadding(0, c6.dp(6), 0, c6.dp(6));
                                card.addView(content);
                                TextView meta = new TextView(c6);
                                String st = comm.optString("status", "");
                                // Any status but approved or rejected, a missing one included,
                                // shows as pending.
                                String label = "approved".equals(st) ? "已通过" : "rejected".equals(st) ? "已驳回" : "待审核";
                                meta.setText(label + " · 赞 " + comm.optInt("likeCount", 0) + " · " + c6.formatTime(comm.optString("createdAt", "")));
                                meta.setTextSize(12); meta.setTextColor(c6.mutedColor);
                                card.addView(meta);
                                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                                list5.addView(card, new LinearLayout.LayoutParams(-1, -2));
                            }
                            // Hides the count text only when at least one comment was present.
                            if (comms.length() > 0 && c6.forumStatusText != null) c6.forumStatusText.setVisibility(View.GONE);
                        }
                    } else if ("likes".equals(s6)) {
                        c6.renderLikeList(resp5.optJSONArray("likes"), false);
                    } else if ("received".equals(s6)) {
                        c6.renderLikeList(resp5.optJSONArray("likes"), true);
                    } else if ("settings".equals(s6)) {
                        c6.renderForumSettings(resp5);
                    } else {
                        c6.renderProfile(resp5);
                    }

                    break;

                case 7:

                    MainActivity c7 = (MainActivity) a;
                    JSONArray categories6 = (JSONArray) b;
                    JSONArray posts = (JSONArray) c;
                    boolean debugMode3 = MainActivity.debugEnabled;
                    c7.renderCircleFilters(categories6);
                    c7.renderPostList(posts);

                    break;

                case 8:

                    MainActivity c8 = (MainActivity) a;
                    ChatPanel panel3 = (ChatPanel) b;
                    byte[] bytes2 = (byte[]) c;
                    boolean debugMode4 = MainActivity.debugEnabled;
                    // Without a panel there is nowhere to send, so it returns silently.
                    if (panel3 == null) return;
                    if (bytes2 == null || bytes2.length == 0) {
                        Toast.makeText(c8, "图片处理失败，请换一张", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Results shorter than 12 bytes are rejected before any send.
                    if (bytes2.length < 12) {
                        ToastUtils.show(panel3, "图片处理失败，请换一张", Toast.LENGTH_SHORT);
                        return;
                    }
                    // A send still in flight blocks this one.
                    if (panel3.sendingImage) {
                        ToastUtils.show(panel3, "上一张图片还在发送，请稍候", Toast.LENGTH_SHORT);
                        return;
                    }
                    if (panel3.session == null) {
                        ToastUtils.show(panel3, "聊天未连接，请稍候", Toast.LENGTH_SHORT);
                        return;
                    }
                    // Blocks a second image send while this one is in flight.
                    panel3.sendingImage = true;
                    Toast.makeText(panel3.getContext(), "图片发送中…", Toast.LENGTH_SHORT).show();
                    // The flag is set before the thread starts, so a tap arriving meanwhile
                    // already sees it.
                    new Thread(new MessageDispatchTask(panel3, bytes2, 0), "forum-chat-image-send").start();

                    break;

                case 9:

                    MainActivity c9 = (MainActivity) a;
                    String s9 = (String) b;
                    TextView iv = (TextView) c;
                    boolean debugMode5 = MainActivity.debugEnabled;
                    Toast.makeText(c9, "rejected".equals(s9) ? "内容未通过审核，已被驳回" : ("pending".equals(s9) ? "发布成功，待审核通过后所有人可见" : "发布成功"), Toast.LENGTH_LONG).show();
                    c9.selectedImageUri = null; c9.postImageName = "";
                    c9.updateImageLabel(iv);
                    c9.refreshForumPosts();

                    break;

                case 10:

                    LinearLayout root2 = (LinearLayout) a;
                    TextView tv = (TextView) b;
                    Exception ex2 = (Exception) c;
                    boolean debugMode6 = MainActivity.debugEnabled;
                    // Only updates while root2 still has a parent, so a detached comment view is
                    // left alone.
                    if (root2.getParent() != null) tv.setText("评论加载失败：" + ErrorMessages.describe(ex2));
                    break;

                default:

                    MainActivity c11 = (MainActivity) a;
                    Button like2 = (Button) b;
                    Exception ex3 = (Exception) c;
                    boolean debugMode7 = MainActivity.debugEnabled;
                    // Re-enabled so the user can retry the like.
                    like2.setEnabled(true);
                    Toast.makeText(c11, "点赞失败：" + ErrorMessages.describe(ex3), Toast.LENGTH_LONG).show();
                    break;

        }
    }
}
