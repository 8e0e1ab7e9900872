/*
 * Plays short text aloud through one process-wide instance: speak trims the text, reads the chosen
 * voice from shared preferences, marks a new utterance id as active, holds a partial wake lock and
 * hands the work to a single background thread as an UtteranceTask. fetchAudio tries the Baidu
 * endpoint first for Baidu voices and falls back to the app's own text-to-speech API, which
 * returns Base64 audio. A one-entry cache keyed by text and voice id keeps audio for 180 seconds.
 * Each speak and cancel raises a shared counter, and only the utterance whose id is still active
 * may release the wake lock.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class OnlineTts {
  /**
   * The first entry is the fallback in selectVoice; the third field picks the fetch path and the
   * fourth is sent as the Baidu per parameter, so the service voice with its empty speaker goes
   * straight to the cloud API.
   */
  public static final ChoiceItem[] VOICES = new ChoiceItem[] {
      new ChoiceItem("baidu_xiaomei", "百度 · 度小美（自然女声）", "baidu", "0"),
      new ChoiceItem("baidu_bowen", "百度 · 度博文（自然男声）", "baidu", "106"),
      new ChoiceItem("service_xiaoxiao", "晓晓（自然女声 · 云端备用）", "service", "")
  };

  /**
   * volatile is required so the double-checked locking in getInstance never hands out a partly
   * constructed object.
   */
  public static volatile OnlineTts instance;

  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final AtomicInteger requestCounter = new AtomicInteger();

  /**
   * Guards all four cached fields, which together form a single cache entry.
   */
  public final Object cacheLock = new Object();
  public String cachedText;
  public String cachedVoiceId;
  public byte[] cachedAudio;
  public long cachedAtMillis;

  /**
   * One thread, so utterance tasks run one at a time in the order they were submitted.
   */
  public final ExecutorService synthesisExecutor = Executors.newSingleThreadExecutor(new TtsThreadFactory());
  public MediaPlayer mediaPlayer;
  public Context context;
  public PowerManager.WakeLock wakeLock;
  public volatile String pendingPrefetchKey;
  /**
   * Zero means no utterance is active; it is written under this object's monitor.
   */
  public volatile int activeUtteranceId;

  public static OnlineTts getInstance() {
    if (instance == null) {
      synchronized (OnlineTts.class) {
        if (instance == null) {
          instance = new OnlineTts();
        }
      }
    }
    return instance;
  }

  /**
   * A missing or unknown saved id, such as one left over from a removed voice, yields VOICES[0].
   */
  public static ChoiceItem selectVoice(Context context) {
    String savedVoiceId = context
        .getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE)
        .getString("online_tts_voice_id", "baidu_xiaomei");
    for (ChoiceItem voice : VOICES) {
      if (((String) voice.id).equals(savedVoiceId)) {
        return voice;
      }
    }
    return VOICES[0];
  }

  public void speak(Context context, String text) {
    // Blank text returns before the counter moves, so an utterance already playing stays current.
    if (text == null || text.trim().isEmpty()) {
      return;
    }

    // Storing the application context keeps this long-lived singleton from pinning a shorter-lived
    // caller context; fetchAudio builds its API client from it.
    this.context = context.getApplicationContext();
    String normalizedText = text.trim();
    ChoiceItem voice = selectVoice(context);
    // A later speak or cancelSpeech raises the counter again, so this id stops matching
    // activeUtteranceId.
    int utteranceId = requestCounter.incrementAndGet();
    synchronized (this) {
      activeUtteranceId = utteranceId;
      if (wakeLock == null) {
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
          wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElverenOnlineTts:utterance");
          // With reference counting off, one release frees the lock however many times it was
          // acquired.
          wakeLock.setReferenceCounted(false);
        }
      }
      // A lock that is already held is not acquired again, so back-to-back utterances do not
      // extend the 30-second timeout, which frees the lock even if no release ever comes.
      if (wakeLock != null && !wakeLock.isHeld()) {
        wakeLock.acquire(30_000L);
      }
    }
    long requestSubmittedAt = SystemClock.elapsedRealtime();
    synthesisExecutor.execute(new UtteranceTask(this, utteranceId, normalizedText, voice, requestSubmittedAt));
  }

  public void cancelSpeech() {
    // Raising the counter and zeroing activeUtteranceId means that no earlier id can match later,
    // so any queued task for it will find itself stale.
    requestCounter.incrementAndGet();
    synchronized (this) {
      activeUtteranceId = 0;
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
    mainHandler.post(new TaskRunnable(1, this));
  }

  public void releaseWakeLockIfCurrent(int utteranceId) {
    synchronized (this) {
      // For example, after speak gives id 3 and then id 4, task 3 finishing calls this with 3,
      // which does not match 4, so the lock stays held for utterance 4.
      if (utteranceId == activeUtteranceId) {
        activeUtteranceId = 0;
        if (wakeLock != null && wakeLock.isHeld()) {
          wakeLock.release();
        }
      }
    }
  }

  /**
   * Returns the stored array itself on a hit. For example, audio cached at 10000 ms and queried at
   * 200000 ms is 190000 ms old, which exceeds 180000, so the result is null.
   */
  public byte[] getCachedAudio(String text, String voiceId) {
    synchronized (cacheLock) {
      if (cachedAudio == null || cachedText == null || cachedVoiceId == null) {
        return null;
      }
      if (!cachedText.equals(text) || !cachedVoiceId.equals(voiceId)) {
        return null;
      }
      if (SystemClock.elapsedRealtime() - cachedAtMillis > 180_000L) {
        return null;
      }
      return cachedAudio;
    }
  }

  /**
   * Overwrites the single entry and restarts its 180-second lifetime.
   */
  public void cacheAudio(String text, String voiceId, byte[] audio) {
    synchronized (cacheLock) {
      cachedText = text;
      cachedVoiceId = voiceId;
      cachedAudio = audio;
      cachedAtMillis = SystemClock.elapsedRealtime();
    }
  }

  public void releasePlayer() {
    if (mediaPlayer == null) {
      return;
    }
    // stop and release sit in separate try blocks, so a stop that throws in a wrong player state
    // still lets release run and the field be cleared.
    try {
      mediaPlayer.stop();
    } catch (Throwable ignored) {
    }
    try {
      mediaPlayer.release();
    } catch (Throwable ignored) {
    }
    mediaPlayer = null;
  }

  /**
   * A Baidu voice that fails falls through to the cloud request, which sends only the text and not
   * the voice. The method returns null when every path fails.
   */
  public byte[] fetchAudio(String text, ChoiceItem voice) {
    String provider = (String) voice.provider;
    String voiceId = (String) voice.id;
    if ("baidu".equals(provider)) {
      byte[] baiduAudio = fetchBaiduAudio(text, voice);
      if (baiduAudio != null) {
        return baiduAudio;
      }
      Log.w("ElverenOnlineTts", "Baidu voice failed, trying cloud fallback voice=" + voiceId);
    }
    try {
      ElverenApiClient apiClient = new ElverenApiClient(context);
      JSONObject payload = new JSONObject().put("text", text);
      JSONObject response = apiClient.textToSpeech(payload);
      String encodedAudio = response.optString("audio", "");
      // A missing audio key gives an empty string, which decodes to zero bytes and hits the
      // empty-audio check.
      byte[] audio = Base64.decode(encodedAudio, Base64.NO_WRAP);
      if (audio.length == 0) {
        throw new IOException("empty online TTS audio");
      }
      return audio;
    } catch (Throwable error) {
      Log.w("ElverenOnlineTts", "online TTS request failed", error);
    }
    return null;
  }

  private byte[] fetchBaiduAudio(String text, ChoiceItem voice) {
    // Text longer than 150 characters returns null so that fetchAudio uses the cloud fallback.
    if (text.length() > 150) {
      Log.w("ElverenOnlineTts", "text too long for Baidu TTS, using cloud fallback length=" + text.length());
      return null;
    }
    HttpURLConnection connection = null;
    try {
      String encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8.name());
      URL url = new URL(ElverenApiClient.serverUrl(
          "https://tts.baidu.com/text2audio?tex="
              + encodedText
              + "&cuid=weicha_android&lan=zh&ctp=1&pdt=301&vol=8&rate=32&per="
              + (String) voice.speaker));
      connection = (HttpURLConnection) url.openConnection();
      // Each read call may block for up to 6 seconds, and connecting may block for up to 3.
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(6000);
      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestProperty("Accept", "audio/mpeg,audio/*;q=0.9,*/*;q=0.8");
      connection.setRequestProperty("Referer", "https://www.baidu.com/");
      connection.setRequestProperty(
          "User-Agent",
          "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) "
              + "Chrome/120.0 Mobile Safari/537.36");
      int status = connection.getResponseCode();
      String contentType = connection.getContentType();
      // Rejects non-2xx codes and any non-audio body, such as an error page; lowercasing lets a
      // value like Audio/MPEG pass.
      if (status < 200 || status >= 300 || contentType == null
          || !contentType.toLowerCase().startsWith("audio/")) {
        Log.w("ElverenOnlineTts", "Baidu TTS returned non-audio response code=" + status + " type=" + contentType);
        return null;
      }
      byte[] audio;
      try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
          output.write(buffer, 0, length);
        }
        audio = output.toByteArray();
      }
      // The 1024-byte floor also ensures that indices 0 to 2 exist for the header check below.
      if (audio.length < 1024 || audio.length < 3) {
        Log.w("ElverenOnlineTts", "Baidu TTS returned invalid audio length=" + audio.length);
        return null;
      }
      // Accept an ID3 tag or an MPEG frame sync at the start of the data.
      boolean mp3Header = (audio[0] == 'I' && audio[1] == 'D' && audio[2] == '3')
          || (((audio[0] & 0xff) == 0xff) && ((audio[1] & 0xe0) == 0xe0));
      if (!mp3Header) {
        Log.w("ElverenOnlineTts", "Baidu TTS returned invalid audio length=" + audio.length);
        return null;
      }
      Log.i("ElverenOnlineTts", "Baidu TTS downloaded voice=" + (String) voice.id + " bytes=" + audio.length);
      return audio;
    } catch (Throwable failure) {
      Log.w("ElverenOnlineTts", "Baidu TTS request failed voice=" + (String) voice.id, failure);
    } finally {
      // Runs on every path, including the early returns, so the connection is always closed.
      if (connection != null) {
        connection.disconnect();
      }
    }
    return null;
  }
}
