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
    public final int kind;
    public final Object first;
    public final Serializable second;
    public final Object third;

    /**
     * kind 0 shares an image; first, second and third hold different types for each kind.
     */
    public ShareClickListener(ContextWrapper contextWrapper, byte[] bArr, Bitmap[] bitmapArr) {
        kind = 0;
        first = contextWrapper;
        second = bitmapArr;
        third = bArr;
    }

    /**
     * kind 1 copies a contact; here third is the activity and first and second are strings.
     */
    public ShareClickListener(LoadOrderDetailActivity loadOrderDetailActivity, String str, String str2) {
        kind = 1;
        third = loadOrderDetailActivity;
        first = str;
        second = str2;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ContextWrapper contextWrapper = (ContextWrapper) first;
                Bitmap[] bitmaps = (Bitmap[]) second;
                byte[] data = (byte[]) third;
                // With no bytes, the already decoded bitmap in slot 0 is shared directly. bitmaps
                // must have at least one slot.
                if (data == null || data.length <= 0) {
                    Bitmap bitmap = bitmaps[0];
                    // A recycled bitmap cannot be drawn, so it counts as not loaded yet.
                    if (bitmap == null || bitmap.isRecycled()) {
                        AppUtils.showToast(contextWrapper, "图片还未加载完成");
                    } else {
                        AppUtils.shareBitmap(contextWrapper, bitmap);
                    }
                } else {
                    AppUtils.showToast(contextWrapper, "正在准备图片…");
                    // Bytes are handed to ImageShareTask on a daemon thread, so onClick returns at
                    // once.
                    Thread thread = new Thread(new ImageShareTask(contextWrapper, data, bitmaps), "image-viewer-share");
                    thread.setDaemon(true);
                    thread.start();
                }
                return;
            default:
                LoadOrderDetailActivity loadOrderDetailActivity = (LoadOrderDetailActivity) third;
                String str = (String) first;
                String str2 = (String) second;
                // first wins and second is used only when first is empty. The toast below follows
                // the same choice. Both must be non-null.
                String str3 = str.isEmpty() ? str2 : str;
                if (str3.isEmpty()) {
                    loadOrderDetailActivity.showToast("对方未提供联系方式");
                    return;
                }
                try {
                    // Clipboard failures are swallowed, and the toast still reports the copy.
                    ClipboardManager clipboardManager = (ClipboardManager) loadOrderDetailActivity.getSystemService("clipboard");
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("运单联系电话", str3));
                    }
                } catch (Throwable unused) {
                }
                loadOrderDetailActivity.showToast(!str.isEmpty() ? "微信号已复制，微信里搜索添加" : "手机号已复制，微信里搜索添加");
                // Three launch attempts run in order: the explicit launcher component, then the
                // URI scheme, then the package's launch intent. The final toast shows only when
                // all three throw or no launch intent exists.
                try {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                    intent.addFlags(270532608);
                    loadOrderDetailActivity.startActivity(intent);
                } catch (Throwable th) {
                    try {
                        Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("weixin://"));
                        intent2.addFlags(268435456);
                        loadOrderDetailActivity.startActivity(intent2);
                    } catch (Throwable th2) {
                        try {
                            Intent launchIntentForPackage = loadOrderDetailActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                            if (launchIntentForPackage != null) {
                                launchIntentForPackage.addFlags(268435456);
                                loadOrderDetailActivity.startActivity(launchIntentForPackage);
                                return;
                            }
                        } catch (Throwable th3) {
                        }
                        loadOrderDetailActivity.showToast("未检测到微信，已复制到剪贴板");
                    }
                }
                return;
        }
    }
}
