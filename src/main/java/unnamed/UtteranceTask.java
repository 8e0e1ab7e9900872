/*
 * Speaks one utterance in stages across two threads. run() on the synthesis executor gets the
 * audio bytes, from the cache or the network, then writes them to a file. play() on the main
 * handler builds a MediaPlayer, and finish() releases it and the wake lock. activeUtteranceId is
 * compared at the start of run, after the slow fetch, and again on the main thread. A superseded
 * utterance therefore stops at whichever stage it has reached.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * One online utterance, run on OnlineTts.synthesisExecutor: takes the audio from the cache or
 * fetches it, then plays it with MediaPlayer on the main thread, where releasePlayer also runs. A
 * newer speak() or cancelSpeech() changes activeUtteranceId, and this utterance is then dropped.
 */
public final class UtteranceTask implements Runnable {
    public final OnlineTts tts;
    public final int utteranceId;
    public final String text;
    public final ChoiceItem voice;
    public final long submittedAt;

    public UtteranceTask(OnlineTts tts, int utteranceId, String text, ChoiceItem voice, long submittedAt) {
        this.tts = tts;
        this.utteranceId = utteranceId;
        this.text = text;
        this.voice = voice;
        this.submittedAt = submittedAt;
    }

    @Override
    public void run() {
        // Checked before any cache or network work, so a queued but superseded utterance costs
        // nothing.
        if (utteranceId != tts.activeUtteranceId) {
            return;
        }
        String voiceId = (String) voice.id;
        // The cache is keyed by both text and voice id, so the same text in another voice is
        // fetched again.
        byte[] audio = tts.getCachedAudio(text, voiceId);
        if (audio == null) {
            audio = tts.fetchAudio(text, voice);
            if (audio != null) {
                // Only a successful fetch is cached. A null result is retried on the next request.
                tts.cacheAudio(text, voiceId, audio);
            }
        }
        if (audio == null) {
            Log.w("ElverenOnlineTts", "no online audio, utterance dropped text=" + text);
            // The drop is logged and the wake lock given back; releaseWakeLockIfCurrent is passed
            // this utterance's id.
            tts.releaseWakeLockIfCurrent(utteranceId);
            return;
        }
        // The fetch can take a while, and a newer speak or cancel may have come in meanwhile.
        // Playing then would talk over or past it.
        if (utteranceId != tts.activeUtteranceId) {
            return;
        }
        Log.i("ElverenOnlineTts", "online audio ready voice=" + voiceId + " bytes=" + audio.length
                + " afterMs=" + (SystemClock.elapsedRealtime() - submittedAt));
        // MediaPlayer plays from a file; the cache directory holds the one current utterance.
        File file = new File(tts.context.getCacheDir(), "online_tts.mp3");
        // The file is overwritten on each write. try-with-resources closes the stream before play
        // reads the file.
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(audio);
        } catch (Throwable failure) {
            Log.w("ElverenOnlineTts", "cannot write online audio", failure);
            tts.releaseWakeLockIfCurrent(utteranceId);
            return;
        }
        // MediaPlayer is created and driven on the main thread; only the file path crosses
        // threads.
        tts.mainHandler.post(() -> play(file));
    }

    /** Main thread: replaces any playing utterance with this one. */
    private void play(File file) {
        // A third check on the main thread, where cancellation and releasePlayer also run.
        if (utteranceId != tts.activeUtteranceId) {
            return;
        }
        // The old player is released before the new one is stored in tts.mediaPlayer.
        tts.releasePlayer();
        MediaPlayer player = new MediaPlayer();
        tts.mediaPlayer = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            // Normal completion and errors both go through finish, which releases this player.
            player.setOnCompletionListener(done -> finish(done));
            player.setOnErrorListener((failed, what, extra) -> {
                Log.w("ElverenOnlineTts", "online playback error what=" + what + " extra=" + extra);
                finish(failed);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.setDataSource(file.getPath());
            // prepare is synchronous. A bad or partly written file throws here, and the catch
            // below cleans up the same way as a playback error.
            player.prepare();
            player.start();
        } catch (Throwable failure) {
            Log.w("ElverenOnlineTts", "online playback failed", failure);
            finish(player);
        }
    }

    private void finish(MediaPlayer player) {
        // A late callback from an older player must not release a newer one, so only the player
        // still stored is released.
        if (tts.mediaPlayer == player) {
            tts.releasePlayer();
        }
        // The wake lock release is attempted in every case and decided by utteranceId inside
        // OnlineTts.
        tts.releaseWakeLockIfCurrent(utteranceId);
    }
}
