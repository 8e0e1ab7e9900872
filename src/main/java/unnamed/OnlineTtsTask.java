/*
 * Checks the OnlineTts cache for this text and voice and, on a miss, fetches the audio, stores it
 * and logs its size. pendingPrefetchKey on the shared OnlineTts marks a prefetch in flight; the
 * finally block clears it only when it still equals this task's key, so a newer prefetch that
 * replaced the mark keeps it.
 */
package unnamed;

import android.util.Log;

/**
 * Prefetch of the online voice for the first text of a voice batch (VoiceGate.enqueue), run on
 * OnlineTts.synthesisExecutor ahead of the batch's UtteranceTask, which then finds the audio in the
 * cache. The only kind built is 3.
 */
public final class OnlineTtsTask implements Runnable {
    public final OnlineTts tts;
    public final String text;
    public final ChoiceItem voice;
    public final String key;
    public final int kind;

    public OnlineTtsTask(OnlineTts tts, String text, ChoiceItem voice, String key, int kind) {
        this.tts = tts;
        this.text = text;
        this.voice = voice;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void run() {
        String voiceId = (String) voice.id;
        try {
            if (tts.getCachedAudio(text, voiceId) == null) {
                // A null result is neither cached nor logged.
                byte[] audio = tts.fetchAudio(text, voice);
                if (audio != null) {
                    tts.cacheAudio(text, voiceId, audio);
                    Log.i("ElverenOnlineTts", "online voice prefetched voice=" + voiceId + " bytes=" + audio.length);
                }
            }
        } finally {
            // Once done, the same voice and text may be fetched again, e.g. after the cache expires.
            if (key.equals(tts.pendingPrefetchKey)) {
                tts.pendingPrefetchKey = null;
            }
        }
    }
}
