/*
 * Runs one of three jobs, chosen by taskId. Job 0 fetches an emoji font, builds a MetadataRepo
 * from it and reports the outcome to the loader's callback. Job 1 releases the online TTS player.
 * Any other id dispatches pending pause and stop events to an Envelope's LifecycleRegistry. The
 * loader's callback is read only while holding loader.lock.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;

import java.nio.MappedByteBuffer;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;

public final class TaskRunnable implements Runnable {
    public final int taskId;
    public final Object payload;

    public TaskRunnable(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                FontMetadataLoader loader = (FontMetadataLoader) payload;
                // A null callback means nobody is waiting for the result, so the fetch is skipped.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    FontsContractCompat.FontInfo fontInfo = loader.fetchFont();
                    int resultCode = fontInfo.getResultCode();
                    if (resultCode == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized (loader.lock) {
                        }
                    }
                    // Any result other than OK throws, and the outer catch reports it through
                    // onFailed.
                    if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    MetadataRepo metadataRepo;
                    try {
                        // Trace sections must balance. Each catch ends its own section before
                        // rethrowing, so a failure in either stage closes exactly the sections it
                        // opened.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontRequestEmojiCompatConfig.FontProviderHelper fontHelper = loader.fontHelper;
                        Context context = loader.context;
                        fontHelper.getClass();
                        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, new FontsContractCompat.FontInfo[]{fontInfo}, Typeface.NORMAL);
                        MappedByteBuffer fontBuffer = VoiceDataUtils.mapUriToBuffer(loader.context, fontInfo.getUri());
                        // Both the mapped font file and the typeface are needed to build the repo.
                        // A missing one fails the load.
                        if (fontBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = MetadataRepo.create(typeface, fontBuffer);
                        } catch (Throwable innerError) {
                            Trace.endSection();
                            throw innerError;
                        }
                        Trace.endSection();
                    } catch (Throwable buildError) {
                        Trace.endSection();
                        throw buildError;
                    }
                    Trace.endSection();
                    // The callback is re-read under the lock because it may have been cleared
                    // while the font was loading. In that case the result is dropped.
                    synchronized (loader.lock) {
                        EmojiCompat.MetadataRepoLoaderCallback callback = loader.callback;
                        if (callback != null) {
                            callback.onLoaded(metadataRepo);
                        }
                    }
                    // cleanUp runs after both success and failure.
                    loader.cleanUp();
                } catch (Throwable error) {
                    synchronized (loader.lock) {
                        EmojiCompat.MetadataRepoLoaderCallback callback = loader.callback;
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                    loader.cleanUp();
                }
                return;
            }
            case 1:
                ((OnlineTts) payload).releasePlayer();
                return;
            default: {
                Envelope envelope = (Envelope) payload;
                androidx.lifecycle.LifecycleRegistry registry = envelope.lifecycleRegistry;
                // ON_PAUSE is sent only when nothing is resumed. ON_STOP additionally requires
                // that the pause was already sent, so STOP never goes out before PAUSE.
                if (envelope.resumedCount == 0) {
                    envelope.pauseSent = true;
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }
                if (envelope.startedCount == 0 && envelope.pauseSent) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    envelope.stopSent = true;
                }
                return;
            }
        }
    }
}
