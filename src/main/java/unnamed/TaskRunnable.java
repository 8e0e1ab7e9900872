package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;

import java.nio.MappedByteBuffer;

/**
 * The taskId picks the job: 0 loads font metadata, 1 releases the player, and any other value
 * sends lifecycle pause and stop.
 */
public final class TaskRunnable implements Runnable {
    public final int taskId;
    public final Object payload;

    public TaskRunnable(int i, Object obj) {
        this.taskId = i;
        this.payload = obj;
    }

    @Override
    public final void run() {
        Object obj = this.payload;
        switch (this.taskId) {
            case 0: {
                FontMetadataLoader loader = (FontMetadataLoader) obj;
                synchronized (loader.lock) {
                    // With no callback, nobody is waiting, so the font is not fetched. The lock is
                    // held only for this check, not for the fetch.
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    FontResult fontResult = loader.fetchFont();
                    int resultCode = fontResult.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.lock) {
                        }
                    }
                    // Any nonzero code throws into the outer catch, which reports onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EncodedData encodedData;
                    try {
                        int level = TraceUtils.level;
                        // Every beginSection gets exactly one endSection on every path. Each catch
                        // closes its own section before rethrowing.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        PlatformInfo fontHelper = loader.fontHelper;
                        Context context = loader.context;
                        fontHelper.getClass();
                        Typeface typeface = TypefaceUtils.impl.createFromFontInfo(context, new FontResult[]{fontResult});
                        MappedByteBuffer mapUriToBuffer = VoiceDataUtils.mapUriToBuffer(loader.context, fontResult.uri);
                        // Both the typeface and the mapped buffer are required; either one missing
                        // counts as a failure.
                        if (mapUriToBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            encodedData = new EncodedData(VoiceDataUtils.readMetadataTable(mapUriToBuffer));
                        } catch (Throwable innerError) {
                            int innerLevel = TraceUtils.level;
                            Trace.endSection();
                            throw innerError;
                        }
                        Trace.endSection();
                    } catch (Throwable buildError) {
                        int buildLevel = TraceUtils.level;
                        Trace.endSection();
                        throw buildError;
                    }
                    Trace.endSection();
                    // The callback is read again under the lock rather than reused from the first
                    // check. cleanUp runs after both success and failure.
                    synchronized (loader.lock) {
                        ErrorMessages callback = loader.callback;
                        if (callback != null) {
                            callback.onLoaded(encodedData);
                        }
                    }
                    loader.cleanUp();
                } catch (Throwable th) {
                    synchronized (loader.lock) {
                        ErrorMessages callback = loader.callback;
                        if (callback != null) {
                            callback.onFailed(th);
                        }
                    }
                    loader.cleanUp();
                }
                return;
            }
            case 1:
                ((OnlineTts) obj).releasePlayer();
                return;
            default: {
                Envelope envelope = (Envelope) obj;
                androidx.lifecycle.LifecycleRegistry registry = envelope.lifecycleRegistry;
                // Pause is sent only when nothing is resumed, and stop only when nothing is
                // started and pause was already sent, so stop never comes before pause.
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
