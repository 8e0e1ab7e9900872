package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.Executor;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

/**
 * Loads the emoji font named by request from its font provider; TaskRunnable kind 0 builds the
 * metadata from it and reports to callback. The callback is cleared once loading ends.
 */
public final class FontMetadataLoader implements EmojiCompat.MetadataRepoLoader {
    public final Context context;
    public final FontRequest request;
    public final FontRequestEmojiCompatConfig.FontProviderHelper fontHelper;
    public final Object lock = new Object();
    public EmojiCompat.MetadataRepoLoaderCallback callback;
    /** Runs the fetch; set under lock before load is called. */
    public Executor executor;

    public FontMetadataLoader(Context context, FontRequest request, FontRequestEmojiCompatConfig.FontProviderHelper fontHelper) {
        this.context = context.getApplicationContext();
        this.request = request;
        this.fontHelper = fontHelper;
    }

    /**
     * The first font the provider returns; a failed or empty answer throws.
     */
    public final FontsContractCompat.FontInfo fetchFont() {
        FontsContractCompat.FontFamilyResult result;
        try {
            result = fontHelper.fetchFonts(context, request);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("provider not found", e);
        }
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return fonts[0];
    }

    /** Keeps callback and queues the fetch (TaskRunnable kind 0) on executor. */
    @Override
    public final void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
        synchronized (lock) {
            callback = loaderCallback;
            executor.execute(new TaskRunnable(0, this));
        }
    }

    public final void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }
}
