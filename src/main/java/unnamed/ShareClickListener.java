/*
 * Runs one of two click actions chosen by the constructor: sharing an image from raw bytes or from
 * an already-loaded bitmap, or copying a contact string to the clipboard and opening WeChat. The
 * three untyped fields hold different objects in each mode, and onClick casts them back according
 * to kind. Each constructor must therefore store its values in the slots its branch reads.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.elveren.alert.LoadOrderDetailActivity;

import java.io.Serializable;

public final class ShareClickListener implements View.OnClickListener {
    /**
     * 0 selects image sharing; any other value takes the default contact-copy branch.
     */
    public final int kind;
    public final Object first;
    public final Serializable second;
    public final Object third;

    public ShareClickListener(ContextWrapper context, byte[] bytes, Bitmap[] holder) {
        kind = 0;
        first = context;
        second = holder;
        third = bytes;
    }

    /**
     * The slot order differs from the image constructor: the activity goes in third, the WeChat id
     * in first and the phone in second.
     */
    public ShareClickListener(LoadOrderDetailActivity activity, String wechatId, String phone) {
        kind = 1;
        third = activity;
        first = wechatId;
        second = phone;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ContextWrapper context = (ContextWrapper) first;
                Bitmap[] bitmaps = (Bitmap[]) second;
                byte[] data = (byte[]) third;
                // Non-empty bytes take precedence and are handed, with the bitmap holder, to
                // ImageShareTask on a background thread. Without bytes, the holder's first bitmap
                // is shared directly, but only while it exists and is not recycled.
                if (data == null || data.length <= 0) {
                    Bitmap bitmap = bitmaps[0];
                    if (bitmap == null || bitmap.isRecycled()) {
                        AppUtils.showToast(context, "图片还未加载完成");
                    } else {
                        AppUtils.shareBitmap(context, bitmap);
                    }
                } else {
                    AppUtils.showToast(context, "正在准备图片…");
                    Thread thread = new Thread(new ImageShareTask(context, data, bitmaps), "image-viewer-share");
                    // As a daemon thread, a pending share never keeps the process alive.
                    thread.setDaemon(true);
                    thread.start();
                }
                return;
            default:
                LoadOrderDetailActivity activity = (LoadOrderDetailActivity) third;
                String wechatId = (String) first;
                String phone = (String) second;
                // The WeChat id wins when it is non-empty; with an empty id the phone is copied
                // instead. Both strings must be non-null, or isEmpty throws.
                String contact = wechatId.isEmpty() ? phone : wechatId;
                if (contact.isEmpty()) {
                    activity.showToast("对方未提供联系方式");
                    return;
                }
                // Clipboard failures are swallowed, so the toast and the WeChat launch still run.
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService("clipboard");
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("运单联系电话", contact));
                    }
                } catch (Throwable ignored) {
                }
                activity.showToast(!wechatId.isEmpty() ? "微信号已复制，微信里搜索添加" : "手机号已复制，微信里搜索添加");
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    activity.startActivity(intent);
                } catch (Throwable launcherError) {
                    try {
                        Intent schemeIntent = new Intent("android.intent.action.VIEW", Uri.parse("weixin://"));
                        schemeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(schemeIntent);
                    } catch (Throwable schemeError) {
                        try {
                            Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                            // A null launch intent, or any error here, falls through to the
                            // not-installed toast; the contact is already on the clipboard.
                            if (launchIntentForPackage != null) {
                                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(launchIntentForPackage);
                                return;
                            }
                        } catch (Throwable ignored) {
                        }
                        activity.showToast("未检测到微信，已复制到剪贴板");
                    }
                }
                return;
        }
    }
}
