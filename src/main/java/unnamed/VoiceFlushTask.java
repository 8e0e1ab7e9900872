/*
 * Drains the shared VoiceGate queue in one step under VoiceGate.lock. It joins the texts and hands
 * the result to exactly one engine. For the local and embedded engines it either speaks at once
 * or, when the engine is not ready, appends the text to that engine's pending list and starts it.
 * kind is stored but does not change what run does.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;

/**
 * Posted by VoiceGate.enqueue 300 ms after the first text of a batch. It takes the whole queue as
 * one utterance (each engine drops what it is saying for a new text) and picks the engine: the
 * local system TTS while AppHelper.voiceReady and no voiceBlockedUntil block is running; else the
 * natural online voice when online_voice_enabled; else the embedded eSpeak voice. The only kind
 * built is 0.
 */
public final class VoiceFlushTask implements Runnable {
    public final int kind;

    public VoiceFlushTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        ArrayList<String> texts;
        // Copying, clearing and resetting flushScheduled under one lock means any text enqueued
        // after this point starts a new batch with its own flush.
        synchronized (VoiceGate.lock) {
            texts = new ArrayList<>(VoiceGate.queue);
            VoiceGate.queue.clear();
            VoiceGate.flushScheduled = false;
        }
        Context context = VoiceGate.appContext;
        // An empty queue, for example one already drained by an earlier flush, or no stored
        // application context, means nothing is spoken.
        if (texts.isEmpty() || context == null) {
            return;
        }
        // Texts are joined with a full-width full stop, so ["a", "b"] becomes "a。b".
        String text = String.join("。", texts);
        // With the preference never written, the online voice counts as enabled.
        boolean onlineEnabled = context.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE)
                .getBoolean("online_voice_enabled", true);
        if (AppHelper.voiceReady && SystemClock.elapsedRealtime() >= AppHelper.voiceBlockedUntil) {
            Log.i("ElverenVoiceGate", "voice flush engine=local count=" + texts.size());
            SystemTtsController system = SystemTtsController.getInstance();
            boolean queued;
            // Reading ready and appending to pendingTexts under the same lock the init callback
            // uses means the text cannot slip in between the callback's drain and ready turning
            // true.
            synchronized (system.lock) {
                // Until the engine's init callback has run, the text waits in pendingTexts, which
                // that callback speaks or hands to the online voice.
                queued = !system.ready;
                if (queued) {
                    system.pendingTexts.addLast(text);
                }
            }
            if (queued) {
                // start is called outside the lock.
                system.start(context);
            } else {
                // QUEUE_FLUSH drops anything the system engine is still saying in favour of this
                // batch.
                system.speak(text, TextToSpeech.QUEUE_FLUSH);
            }
        } else if (onlineEnabled) {
            Log.i("ElverenVoiceGate", "voice flush engine=online count=" + texts.size());
            OnlineTts.getInstance().speak(context, text);
        } else {
            Log.i("ElverenVoiceGate", "voice flush engine=embedded count=" + texts.size());
            EmbeddedTtsPlayer player = EmbeddedTtsPlayer.getInstance();
            boolean ready;
            boolean launch = false;
            // Only the first caller that finds the player not ready and not starting launches the
            // start-up task. Later callers just append to pendingUtterances.
            synchronized (player.stateLock) {
                if (player.context == null) {
                    player.context = context.getApplicationContext();
                }
                // The engine is started by DispatchTask kind 0, which speaks pendingUtterances once
                // ready.
                ready = player.ready;
                if (!ready) {
                    player.pendingUtterances.addLast(text);
                    if (!player.starting) {
                        player.starting = true;
                        launch = true;
                    }
                }
            }
            if (ready) {
                // Speaking runs on the player's own executor, so it is ordered after the start-up
                // task.
                player.executor.execute(() -> player.speak(text));
            } else if (launch) {
                player.executor.execute(new DispatchTask(player, player.context, 0));
            }
        }
    }
}
