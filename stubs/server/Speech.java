// Part of the replacement server (stand-in, see ReplacementServer): real speech for POST /api/tts
// and for the third-party MP3 voice URL (GET /text2audio), made by Debian's espeak-ng (Mandarin)
// run as a process, its WAV turned into MP3 by Debian's lame.
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import org.json.JSONObject;
import server.ReplacementServer.ApiError;

public final class Speech {
    private Speech() {
    }

    static void addRoutes(ReplacementServer server) {
        server.route("POST", "/api/tts", e -> {
            e.user();
            String text = e.json().optString("text").trim();
            if (text.isEmpty()) throw new ApiError(400, "text_required");
            byte[] mp3 = mp3(text, "cmn");
            return ReplacementServer.ok(new JSONObject().put("audio", Base64.getEncoder().encodeToString(mp3))
                    .put("format", "mp3"));
        });
        // The voice host's speaker code "per": 106 is a male voice, any other a female one.
        server.route("GET", "/text2audio", e -> {
            String text = e.query("tex") == null ? "" : e.query("tex").trim();
            if (text.isEmpty()) throw new ApiError(400, "text_required");
            byte[] mp3 = mp3(text, "106".equals(e.query("per")) ? "cmn+m3" : "cmn+f3");
            return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(mp3));
        });
    }

    /** MP3 of the text spoken by espeak-ng with the given voice (e.g. "cmn", "cmn+f3"). */
    public static byte[] mp3(String text, String voice) throws Exception {
        File dir = Files.createTempDirectory("elveren-tts").toFile();
        try {
            File input = new File(dir, "text.txt");
            File wav = new File(dir, "speech.wav");
            File mp3 = new File(dir, "speech.mp3");
            Files.write(input.toPath(), text.getBytes(StandardCharsets.UTF_8));
            run("espeak-ng", "-v", voice, "-w", wav.getPath(), "-f", input.getPath());
            run("lame", "--quiet", "-b", "64", wav.getPath(), mp3.getPath());
            return Files.readAllBytes(mp3.toPath());
        } finally {
            for (File file : dir.listFiles()) file.delete();
            dir.delete();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException(command[0] + " timed out");
        }
        if (process.exitValue() != 0) throw new IllegalStateException(command[0] + " failed: " + process.exitValue());
    }
}
