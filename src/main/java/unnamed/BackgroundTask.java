/*
 * Runnable whose kind picks one of two jobs to run off the UI thread. Kind 0 decodes an image from
 * the byte array in reference, stores the bitmap in slot 0 of the Bitmap array passed as result,
 * and posts a DispatchTask to the ZoomImageView in handler. Any other kind builds an invite poster
 * file for the MainActivity in reference, using result, handler and text. It then hands either a
 * share intent or an error task back to the UI thread.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.elveren.alert.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public final class BackgroundTask implements Runnable
{
    /**
     * What each field holds depends on kind, and each branch casts the fields to the types it
     * needs.
     */
    public final Serializable result;
    public final int kind;
    public final Object reference;
    public final Object handler;
    public final Object text;
    public BackgroundTask(Object reference, Serializable result, Object handler, Object text, int kind) {
        this.kind = kind;
        this.reference = reference;
        this.result = result;
        this.handler = handler;
        this.text = text;

    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                Bitmap bitmap = AppUtils.decodeSampledBitmap((byte[]) reference);
                // A null bitmap leaves the array and the view untouched, and nothing is posted.
                if (bitmap != null) {
                    ((Bitmap[]) result)[0] = bitmap;
                    ((ZoomImageView) handler).post(new DispatchTask(this, bitmap, 1));
                }
                return;
            }
            default: {
                String text = (String) this.text;
                MainActivity activity = (MainActivity) reference;
                try {
                    File file = MainActivity.buildInvitePoster(activity, (String) result, (String) handler, text);
                    // getUriForFile needs a FileProvider registered under this exact authority:
                    // the package name plus ".fileprovider".
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/png");
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    intent.putExtra("android.intent.extra.TEXT", text);
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.runOnUiThread(new MessageDispatchTask(activity, intent, 7));
                } catch (IOException exception) {
                    // If writing the poster throws IOException, MainActivityTask2 with code 5 runs
                    // on the UI thread instead of the share intent.
                    activity.runOnUiThread(new MainActivityTask2(activity, 5));
                }
                return;
            }
        }
    }
}
