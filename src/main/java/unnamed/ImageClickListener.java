package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/** A tap on a chat image opens the full-screen viewer with the shown bitmap and the full bytes. */
public final class ImageClickListener implements View.OnClickListener {
    public final ChatPanel panel;
    public final ImageView imageView;
    public final byte[] bytes;

    public ImageClickListener(ChatPanel panel, ImageView imageView, byte[] bytes) {
        this.panel = panel;
        this.imageView = imageView;
        this.bytes = bytes;
    }

    @Override
    public final void onClick(View view) {
        Object tag = imageView.getTag();
        AppUtils.showImageViewer(panel.getContext(), tag instanceof Bitmap ? (Bitmap) tag : null, bytes);
    }
}
