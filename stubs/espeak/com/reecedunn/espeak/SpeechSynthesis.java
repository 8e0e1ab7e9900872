// Stand-in for eSpeak-NG's Android JNI class com.reecedunn.espeak.SpeechSynthesis, whose native
// library (libttsespeak.so) can't be had. Only the members the app calls. Synthesis is handed to
// Debian's espeak-ng run as a process on the app's extracted voice data (CheckVoiceData.getDataPath):
// its WAV output (--stdout) loses the header and the 16-bit mono PCM goes to the SynthReadyCallback,
// as the native library delivers it.
package com.reecedunn.espeak;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeechSynthesis {
    /** espeak-ng synthesizes at 22050 Hz, 16-bit mono. */
    private static final int SAMPLE_RATE = 22050;

    public interface SynthReadyCallback {
        void onSynthDataReady(byte[] audioData);

        void onSynthDataComplete();

        void onSynthWordBoundary(int position, int beginTime, int endTime);
    }

    /** One synthesis setting, given to espeak-ng as a command-line option by synthesize. */
    public static class SynthesisParameter {
        private int value;

        SynthesisParameter(int value) {
            this.value = value;
        }

        /**
         * Only stores the value, which synthesize reads into the next espeak-ng command line;
         * eSpeak-NG's class passes a parameter to its native engine as soon as it is set.
         */
        public void setValue(int value) {
            this.value = value;
        }
    }

    public final SynthesisParameter Rate = new SynthesisParameter(175);
    public final SynthesisParameter Volume = new SynthesisParameter(100);
    public final SynthesisParameter Pitch = new SynthesisParameter(50);
    /** The espeak-ng command line has no pitch-range option: kept, not passed on. */
    public final SynthesisParameter PitchRange = new SynthesisParameter(50);
    /** 0 = none, otherwise all punctuation is spoken (--punct). */
    public final SynthesisParameter Punctuation = new SynthesisParameter(0);

    private final SynthReadyCallback callback;
    /** Holds espeak-ng-data; espeak-ng runs there with --path=. (it cuts long data paths short). */
    private final File dataRoot;
    private String voiceName = "en";
    private Process process;

    public SpeechSynthesis(Context context, SynthReadyCallback callback) {
        this.callback = callback;
        this.dataRoot = CheckVoiceData.getDataPath(context).getParentFile();
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    /** The voices espeak-ng finds in the extracted data ("espeak-ng --voices"). */
    public List<Voice> getAvailableVoices() {
        List<Voice> voices = new ArrayList<>();
        try {
            Process list = new ProcessBuilder("espeak-ng", "--path=.", "--voices").directory(dataRoot)
                    .redirectErrorStream(true).start();
            String[] lines = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
            list.waitFor();
            // Columns: Pty Language Age/Gender VoiceName File Other-languages
            for (int i = 1; i < lines.length; i++) {
                String[] cols = lines[i].trim().split("\\s+");
                if (cols.length < 5) continue;
                voices.add(new Voice(cols[3], cols[4], Locale.forLanguageTag(cols[1])));
            }
        } catch (IOException e) {
            throw new IllegalStateException("espeak-ng not available", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return voices;
    }

    public void setVoice(Voice voice, VoiceVariant variant) {
        voiceName = voice.identifier + variant.suffix();
    }

    /** Blocks until the text is spoken out, like the native call; the callback gets the PCM. */
    public void synthesize(String text, boolean isSsml) {
        List<String> command = new ArrayList<>(List.of("espeak-ng", "--path=.",
                "-v", voiceName, "-s", String.valueOf(Rate.value), "-a", String.valueOf(Volume.value),
                "-p", String.valueOf(Pitch.value), "--stdout", "--stdin"));
        if (isSsml) command.add("-m");
        if (Punctuation.value != 0) command.add("--punct");
        Process running;
        try {
            running = new ProcessBuilder(command).directory(dataRoot)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new IllegalStateException("espeak-ng not available", e);
        }
        synchronized (this) {
            process = running;
        }
        try (OutputStream in = running.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // stop() ended the process
        }
        try (DataInputStream wav = new DataInputStream(running.getInputStream())) {
            skipWavHeader(wav);
            byte[] chunk = new byte[8192];
            int n;
            while ((n = wav.read(chunk)) > 0) {
                ByteArrayOutputStream copy = new ByteArrayOutputStream(n);
                copy.write(chunk, 0, n);
                callback.onSynthDataReady(copy.toByteArray());
            }
        } catch (IOException ignored) {
            // stop() ended the process: whatever came so far is complete
        } finally {
            synchronized (this) {
                process = null;
            }
        }
        callback.onSynthDataComplete();
    }

    public void stop() {
        Process running;
        synchronized (this) {
            running = process;
        }
        if (running != null) running.destroy();
    }

    /** Reads RIFF chunks up to the start of the "data" chunk's samples. */
    private static void skipWavHeader(DataInputStream wav) throws IOException {
        byte[] id = new byte[4];
        wav.readFully(id);
        wav.readInt();
        wav.readFully(id); // "WAVE"
        while (true) {
            wav.readFully(id);
            int size = Integer.reverseBytes(wav.readInt());
            if (new String(id, StandardCharsets.US_ASCII).equals("data")) return;
            wav.skipNBytes(size);
        }
    }

}
