package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts a decoded chat image into its bubble on the main thread. The bitmap is kept as the view's
 * tag, which recycleImages and the viewer read; a row evicted meanwhile gets its bitmap recycled.
 */
public final class ImageBindTask implements Runnable {
    public final ChatPanel panel;
    public final Bitmap bitmap;
    public final ImageView imageView;
    public final byte[] bytes;
    public final int kind;

    public ImageBindTask(ChatPanel panel, Bitmap bitmap, ImageView imageView, byte[] bytes, int kind) {
        this.panel = panel;
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.bytes = bytes;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (bitmap == null) {
            return;
        }
        // The row may have been evicted (400-row cap) while decoding.
        if (imageView.getParent() == null || ((android.view.View) imageView.getParent()).getParent() != panel.messageList) {
            bitmap.recycle();
            return;
        }
        imageView.setImageBitmap(bitmap);
        imageView.setTag(bitmap);
        if (panel.followBottom) {
            panel.scrollToBottom();
        }
    }
}
