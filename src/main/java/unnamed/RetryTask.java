/*
 * A timeout callback for the system TTS engine. When it runs, it logs a warning and reports an
 * ERROR init to SystemTtsController.
 */
package unnamed;

import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Watchdog for the retry of the system default TTS engine (SystemTtsController.onTtsInit posts it
 * 6 s ahead; the engine's init callback removes it). Firing means the engine never answered, which
 * counts as a failed init: queued texts go to the online voice. The only kind built is 5.
 */
public final class RetryTask implements Runnable {
    public final int kind;
    public final Object target;

    public RetryTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // kind is not checked. target has to be a SystemTtsController or the cast throws.
        SystemTtsController controller = (SystemTtsController) target;
        Log.w("ElverenSystemTts", "system TTS engine did not initialize in time");
        // Reports ERROR through the same entry point the engine's own failed init uses, so both
        // take the same fallback path.
        SystemTtsController.onTtsInit(controller, TextToSpeech.ERROR);
    }
}
