package unnamed;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * The viewer's share button when the full image bytes are known: decodes them (at most 2048 px)
 * off the main thread, keeps the bitmap in the viewer's holder and shares it on the main thread
 * (DispatchTask kind 2).
 */
public final class ImageShareTask implements Runnable {
    public final ContextWrapper context;
    public final byte[] bytes;
    public final Bitmap[] holder;

    public ImageShareTask(ContextWrapper context, byte[] bytes, Bitmap[] holder) {
        this.context = context;
        this.bytes = bytes;
        this.holder = holder;
    }

    @Override
    public final void run() {
        Bitmap bitmap = AppUtils.decodeSampledBitmap(bytes);
        if (bitmap == null) {
            AppUtils.showToast(context, "分享失败");
            return;
        }
        holder[0] = bitmap;
        new Handler(Looper.getMainLooper()).post(new DispatchTask(this, bitmap, 2));
    }
}
