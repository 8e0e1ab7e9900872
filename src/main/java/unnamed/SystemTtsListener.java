/*
 * Receives Android TextToSpeech progress callbacks for a SystemTtsController and keeps its
 * pendingUtterances map and wake lock in step. On done or stop, the entry is dropped and the lock
 * released. On an error for the current utterance, the text is handed to a fallback speaker.
 */
package unnamed;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

public final class SystemTtsListener extends UtteranceProgressListener {
    public final SystemTtsController owner;

    public SystemTtsListener(SystemTtsController controller) {
        super();
        owner = controller;
    }

    public final void handleError(String utteranceId, String code) {
        String text = owner.pendingUtterances.remove(utteranceId);
        // The wake lock is released on every error, before any fallback.
        owner.releaseWakeLock();
        Log.w("ElverenSystemTts", "system TTS failed code=" + code);
        // A null text means the id had no pending entry, so nothing is replayed.
        if (text == null) {
            return;
        }
        // An error for an utterance other than the current one is only logged; the current one
        // gets suppressLocalVoice(60000) and its text spoken through speakFallback.
        if (utteranceId != null && utteranceId.equals(owner.currentUtteranceId)) {
            AppHelper.suppressLocalVoice(60000L);
            AppHelper.speakFallback(owner.context, text);
            return;
        }
        Log.i("ElverenSystemTts", "ignoring stale system TTS error utteranceId=" + utteranceId);
    }

    @Override
    public final void onDone(String utteranceId) {
        owner.pendingUtterances.remove(utteranceId);
        owner.releaseWakeLock();
    }

    @Override
    public final void onError(String utteranceId, int code) {
        handleError(utteranceId, String.valueOf(code));
    }

    @Override
    public final void onStart(String utteranceId) {
        Log.i("ElverenSystemTts", "system TTS start utteranceId=" + utteranceId);
    }

    @Override
    public final void onStop(String utteranceId, boolean stopped) {
        owner.pendingUtterances.remove(utteranceId);
        owner.releaseWakeLock();
    }

    @Override
    public final void onError(String utteranceId) {
        // The single-argument overload has no error code, so it reports unknown through the same
        // handler.
        handleError(utteranceId, "unknown");
    }
}
