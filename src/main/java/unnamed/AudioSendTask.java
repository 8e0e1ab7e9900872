package unnamed;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Sends a recorded clip off the main thread: the file is read and deleted, and the clip is sealed
 * as {"t":"aud","d":base64,"s":seconds}; the echo and the send happen on the main thread
 * (MessageDispatchTask kind 2).
 */
public final class AudioSendTask implements Runnable {
    public final ChatPanel panel;
    public final File file;
    public final int seconds;

    public AudioSendTask(ChatPanel panel, File file, int seconds) {
        this.panel = panel;
        this.file = file;
        this.seconds = seconds;
    }

    @Override
    public final void run() {
        String envelope = null;
        try {
            byte[] audio = Files.readAllBytes(file.toPath());
            envelope = AesGcmEncryptor.encrypt(new JSONObject().put("t", "aud")
                    .put("d", Base64.encodeToString(audio, Base64.NO_WRAP)).put("s", seconds).toString());
        } catch (Exception ignored) {
        }
        file.delete();
        panel.handler.post(new MessageDispatchTask(panel, new String[]{"aud", envelope}, 2));
    }
}
