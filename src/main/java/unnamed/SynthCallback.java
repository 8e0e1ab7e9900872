/*
 * Collects synthesized audio chunks into the player's pcmBuffer and hands the whole buffer to
 * playAudio when synthesis completes. Every access to pcmBuffer here holds the player's audioLock.
 */
package unnamed;

import com.reecedunn.espeak.SpeechSynthesis;

public final class SynthCallback implements SpeechSynthesis.SynthReadyCallback {
    public final EmbeddedTtsPlayer engine;

    public SynthCallback(EmbeddedTtsPlayer engine) {
        this.engine = engine;
    }

    @Override
    public final void onSynthDataComplete() {
        // The generation is read before the buffer is taken and is passed to playAudio with the
        // audio. Nulling pcmBuffer inside the lock means later chunks are dropped. If the buffer
        // was already null, only the wake lock is released.
        int gen = engine.generation;
        byte[] audio;
        synchronized (engine.audioLock) {
            if (engine.pcmBuffer == null) {
                engine.releaseWakeLock();
                return;
            }
            audio = engine.pcmBuffer.toByteArray();
            engine.pcmBuffer = null;
        }
        engine.playAudio(audio, gen);
    }

    @Override
    public final void onSynthDataReady(byte[] data) {
        // Null or empty chunks are ignored, and chunks that arrive while pcmBuffer is null are
        // discarded.
        if (data == null || data.length == 0) {
            return;
        }
        synchronized (engine.audioLock) {
            if (engine.pcmBuffer != null) {
                engine.pcmBuffer.write(data, 0, data.length);
            }
        }
    }

    @Override
    public final void onSynthWordBoundary(int position, int beginTime, int endTime) {}
}
