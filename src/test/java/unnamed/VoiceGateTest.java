/*
 * Checks which engine speaks a text passed to VoiceGate.enqueue: an installed system TTS engine,
 * the online voice fetched from ReplacementServer, or embedded espeak-ng writing PCM to an
 * AudioTrack. setUp points the app at the server and resets the static voice flags and engine
 * singletons. Each test enqueues text, advances the main looper 300 ms to end the coalescing
 * window, then waits on the chosen engine's executor before asserting. A system engine is made
 * visible by registering a TTS_SERVICE service, and engineBound fires its init callback by hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import com.reecedunn.espeak.CheckVoiceData;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import server.ReplacementServer;

/** A text given to VoiceGate is spoken by the engine the voice state and the prefs choose. */
@RunWith(RobolectricTestRunner.class)
public class VoiceGateTest {
    private static final String TEXT = "测试群：到货了";
    private Context context;
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start().useAsAppServer();
        // Every MediaPlayer source reports a 2000 ms duration and no preparation delay, so the
        // shadow player can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The engines are process singletons: each test starts from a fresh process's state.
        AppHelper.voiceReady = true;
        // 0 puts the end of any block in the past, so local voice starts unblocked.
        AppHelper.voiceBlockedUntil = 0L;
        SystemTtsController.instance = null;
        OnlineTts.instance = null;
        EmbeddedTtsPlayer.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        // Waits for any online synthesis still running, so it makes no request after the server
        // shuts down.
        drain(OnlineTts.getInstance().synthesisExecutor);
        server.shutdown();
        // Removes the elveren.server system property, so it does not outlast this test.
        System.clearProperty("elveren.server");
    }

    @Test
    public void withoutLocalEngineTheTextIsPlayedFromTheOnlineVoice() throws Exception {
        VoiceGate.enqueue(context, TEXT);
        flush();
        drain(OnlineTts.getInstance().synthesisExecutor);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(OnlineTts.getInstance().mediaPlayer).getState());
        byte[] played = Files.readAllBytes(new File(context.getCacheDir(), "online_tts.mp3").toPath());
        // More than 1 KB, and the first byte is 0xff, which is how an MP3 frame sync begins.
        assertTrue("MP3 from the voice URL", played.length > 1024 && (played[0] & 0xff) == 0xff);
        // The batch's prefetch fetched the audio once; the utterance found it in the cache.
        assertEquals(1, server.calls.stream().filter(call -> call.contains("/text2audio")).count());
    }

    @Test
    public void failedLocalEngineFallsBackOnlineOnlyWhenOnlineVoiceEnabled() throws Exception {
        // No local engine is installed and the online voice is off, so the text must neither be
        // fetched nor given a MediaPlayer.
        context.getSharedPreferences("elveren_preferences", 0).edit().putBoolean("online_voice_enabled", false).commit();
        VoiceGate.enqueue(context, TEXT);
        flush();
        drain(OnlineTts.getInstance().synthesisExecutor);

        assertTrue(server.calls.isEmpty());
        assertNull(OnlineTts.getInstance().mediaPlayer);
    }

    @Test
    public void withoutLocalEngineAndOnlineVoiceOffEmbeddedEspeakPlaysPcm() throws Exception {
        context.getSharedPreferences("elveren_preferences", 0).edit().putBoolean("online_voice_enabled", false).commit();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Collects the PCM written to any AudioTrack. It is synchronized because writes come from
        // the embedded engine's thread while the test reads the size later.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> {
            synchronized (pcm) {
                pcm.write(audio, 0, audio.length);
            }
        };
        // The listener is registered on ShadowAudioTrack as a whole, so the finally block removes
        // it even when the test fails.
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // The listener's start probes the local engines first (none here).
            SystemTtsController.getInstance().start(context);
            VoiceGate.enqueue(context, TEXT);
            flush();
            drain(EmbeddedTtsPlayer.getInstance().executor);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        // The voice data was extracted to the path CheckVoiceData reports, including the Chinese
        // voice file.
        assertTrue(new File(CheckVoiceData.getDataPath(context), "voices/zh").isFile());
        // About a second of 22050 Hz 16-bit speech at least.
        assertTrue("PCM bytes " + pcm.size(), pcm.size() > 40_000);
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void installedSystemEngineSpeaksTheText() throws Exception {
        installTtsEngine();
        VoiceGate.enqueue(context, TEXT);
        flush();
        engineBound();

        assertEquals(TEXT, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void textsQueuedWhileTheEngineStartsAreAllSpokenInOrder() throws Exception {
        installTtsEngine();
        VoiceGate.enqueue(context, "第一条");
        flush();
        // Enqueued before the engine has finished starting; both texts must be kept and spoken in
        // order.
        VoiceGate.enqueue(context, "第二条");
        flush();
        engineBound();

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(List.of("第一条", "第二条"), tts.getSpokenTextList());
        // QUEUE_ADD appends the second utterance; QUEUE_FLUSH would drop the first one.
        assertEquals("the second does not flush the first", TextToSpeech.QUEUE_ADD, tts.getQueueMode());
    }

    @Test
    public void blockedLocalVoiceGoesOnlineUntilTheBlockEnds() throws Exception {
        installTtsEngine();
        VoiceGate.enqueue(context, "第一条");
        flush();
        engineBound();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A failed system utterance blocks local voice for 60 s (SystemTtsListener).
        AppHelper.suppressLocalVoice(60_000L);

        // While local voice is blocked, this text goes online and the system engine's last text
        // stays the first one.
        VoiceGate.enqueue(context, "第二条");
        flush();
        drain(OnlineTts.getInstance().synthesisExecutor);
        assertEquals("第一条", shadowOf(tts).getLastSpokenText());
        assertTrue(server.calls.stream().anyMatch(call -> call.contains("/text2audio")));

        // Moves the looper clock 61 s on, past the 60 s block, so the next text goes to the system
        // engine again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        VoiceGate.enqueue(context, "第三条");
        flush();
        assertEquals("第三条", shadowOf(tts).getLastSpokenText());
    }

    private void installTtsEngine() {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        // A service that answers the TTS_SERVICE intent is how TextToSpeech finds installed
        // engines.
        engine.serviceInfo.packageName = "com.google.android.tts";
        engine.serviceInfo.name = "com.google.android.tts.service.GoogleTTSService";
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.TTS_SERVICE"), engine);
    }

    /** The platform engine answers: Robolectric leaves the init callback to the test. */
    private static void engineBound() {
        // Chinese is made available before init, so a language check made after init succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The coalescing window ends 300 ms after the first text. */
    private static void flush() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void drain(ExecutorService executor) throws Exception {
        // On a single-threaded executor, an empty task ends only after everything queued before
        // it; the wait gives up after 60 s.
        executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
    }
}
