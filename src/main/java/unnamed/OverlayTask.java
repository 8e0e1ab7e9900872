/*
 * Builds and shows the popup only when overlay permission is granted and a WindowManager exists,
 * and first closes any banner DialogHelper already shows, so at most one is up. The card is a
 * rounded vertical box: a header row with the bold title and a close link, then a two-line keyword
 * line and up to five lines of message. Once added it is registered as DialogHelper.overlayView
 * and DialogHelper's shared dismiss runnable is scheduled; OverlayDragListener pauses and
 * reschedules that same runnable. A tap opens the chat through the notification's PendingIntent,
 * or through WeChatLauncher when there is none.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The keyword-hit popup over other apps, in the banner slot of DialogHelper: "微信群：<name>" (or
 * "微信通话：<name>"), the matched keywords and the message. A tap opens the chat, "关闭" or 6 s
 * dismiss it, and it can be dragged.
 */
public final class OverlayTask implements Runnable, View.OnClickListener {
    public final Context context;
    public final String chatId;
    public final String chatName;
    public final List matchedKeywords;
    public final String messageText;
    public final PendingIntent pendingIntent;
    public final boolean voiceCall;

    public OverlayTask(Context context, String chatId, String chatName, List matchedKeywords, String messageText,
                       PendingIntent pendingIntent, boolean voiceCall) {
        this.context = context;
        this.chatId = chatId;
        this.chatName = chatName;
        this.matchedKeywords = matchedKeywords;
        this.messageText = messageText;
        this.pendingIntent = pendingIntent;
        this.voiceCall = voiceCall;
    }

    @Override
    public final void run() {
        WindowManager wm = context.getSystemService(WindowManager.class);
        if (!Settings.canDrawOverlays(context) || wm == null) {
            return;
        }
        // Closing the previous banner first frees DialogHelper's single overlay slot and its timer
        // for this popup.
        DialogHelper.dismiss();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rounded = new GradientDrawable();
        rounded.setCornerRadius(DialogHelper.dp(context, 18));
        rounded.setColor(0xF2FFFFFF);
        rounded.setStroke(DialogHelper.dp(context, 1), 0xFF12707E);
        box.setBackground(rounded);
        int pad = DialogHelper.dp(context, 16);
        box.setPadding(pad, pad, pad, pad);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(context, (voiceCall ? "微信通话：" : "微信群：") + chatName, 0xFF12707E, 16, 1);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take all the room left of the close link, which
        // keeps its natural width.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = text(context, "关闭", 0xFF12707E, 14, 1);
        close.setPadding(DialogHelper.dp(context, 12), 0, 0, 0);
        close.setOnClickListener(new DismissClickListener(0));
        header.addView(close);
        box.addView(header);
        // Keywords are joined with "、"; e.g. [a, b] shows "命中：a、b".
        box.addView(text(context, "命中：" + TextUtils.join("、", matchedKeywords), 0xFF12707E, 14, 2));
        // A null or empty message leaves the popup at the title and keyword lines.
        if (!TextUtils.isEmpty(messageText)) {
            box.addView(text(context, messageText, 0xFF4A4A4A, 14, 5));
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Width is the screen minus 16 dp on each side, capped at 420 dp; e.g. 1080 px at density
        // 3 gives 1080 − 96 = 984 px, under the 1260 px cap, so 984 px.
        lp.width = Math.min(context.getResources().getDisplayMetrics().widthPixels - DialogHelper.dp(context, 32), DialogHelper.dp(context, 420));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        lp.format = PixelFormat.TRANSLUCENT;
        // Not focusable and not touch-modal, so the app underneath keeps keyboard focus and still
        // gets touches outside the popup.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Starts 56 dp below the top; the drag listener changes this y afterwards.
        lp.y = DialogHelper.dp(context, 56);
        // A tap reaches onClick through performClick, which the drag listener calls when the
        // finger lifts without dragging.
        box.setOnClickListener(this);
        box.setOnTouchListener(new OverlayDragListener(lp, wm, context));
        try {
            // If adding fails nothing is registered or scheduled, so DialogHelper never holds a
            // view that was not shown.
            wm.addView(box, lp);
        } catch (RuntimeException e) {
            Log.w("ElverenOverlay", "cannot show keyword popup", e);
            return;
        }
        DialogHelper.overlayView = box;
        DialogHelper.handler.postDelayed(DialogHelper.dismissRunnable, 6000L);
    }

    /** A tap on the popup opens the chat: WeChat's own intent when there is one, else by its name. */
    @Override
    public final void onClick(View view) {
        // The popup is closed before launching so it does not stay over the opened chat.
        DialogHelper.dismiss();
        try {
            if (pendingIntent != null) {
                // Returns only after a successful send; a cancelled intent falls through to
                // opening the chat by name.
                pendingIntent.send();
                return;
            }
        } catch (PendingIntent.CanceledException e) {
            Log.w("ElverenOverlay", "chat intent gone; opening by name", e);
        }
        WeChatLauncher.openWeChatChat(context, chatId, chatName);
    }

    private static TextView text(Context context, String value, int color, int sp, int maxLines) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // Multi-line texts (keywords and message) get a top gap; the single-line title and close
        // link do not.
        if (maxLines > 1) {
            view.setPadding(0, DialogHelper.dp(context, 8), 0, 0);
        }
        return view;
    }
}
