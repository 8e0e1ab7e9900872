package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elveren.alert.WeChatNotificationListener;

import java.util.ArrayDeque;

/**
 * Coalesces notification voice requests and starts or stops the online, embedded and system
 * voice engines.
 */
public abstract class VoiceGate {
  public static volatile Context appContext;
  public static long lastRequestTime;
  public static boolean flushScheduled;
  public static final Object lock = new Object();
  public static final Handler handler = new Handler(Looper.getMainLooper());
  public static final ArrayDeque<String> queue = new ArrayDeque();
  public static final VoiceFlushTask flushTask = new VoiceFlushTask(0);

  public static void start(WeChatNotificationListener service) {
    appContext = service.getApplicationContext();
    AppHelper.migrateVoicePreference(service);
    OnlineTts onlineTts = OnlineTts.getInstance();
    onlineTts.context = service.getApplicationContext();
    EmbeddedTtsPlayer player = EmbeddedTtsPlayer.getInstance();
    Context applicationContext = service.getApplicationContext();
    boolean launch = false;
    // Deciding under stateLock ensures only one embedded start task is launched. It then runs
    // outside the lock.
    synchronized (player.stateLock) {
      if (player.context == null) {
        player.context = applicationContext;
      }
      if (!player.ready && !player.starting) {
        player.starting = true;
        launch = true;
      }
    }
    if (launch) {
      player.executor.execute(new DispatchTask(player, applicationContext, 0));
    }
    // Create the platform TtsEngine on startup. It synthesizes only if a local TTS engine is
    // installed; otherwise it reports not-ready and notification voice uses online TTS.
    SystemTtsController.getInstance().start(service);
  }

  public static void stop() {
    // The pending flush is cancelled before the engines stop, so queued text cannot be spoken
    // afterwards.
    synchronized (lock) {
      queue.clear();
      flushScheduled = false;
      handler.removeCallbacks(flushTask);
    }
    OnlineTts.getInstance().cancelSpeech();
    EmbeddedTtsPlayer.getInstance().stop();
    SystemTtsController.getInstance().stopAll();
  }

  /**
   * Text is trimmed, and empty text is ignored. A text equal to the last queued one is skipped. At
   * most 6 are kept: a seventh drops the oldest.
   */
  public static void enqueue(Context context, String text) {
    String cleaned = text.trim();
    if (!cleaned.isEmpty()) {
      if (context != null) {
        appContext = context.getApplicationContext();
      }
      boolean first = false;
      synchronized (lock) {
        first = queue.isEmpty();
        if (queue.isEmpty() || !cleaned.equals(queue.peekLast())) {
          if (queue.size() >= 6) {
            queue.removeFirst();
          }
          queue.addLast(cleaned);
        }

        // Only the first request in a window posts the flush. Later ones join the queue, which
        // flushes 300 ms after that first request.
        if (!flushScheduled) {
          flushScheduled = true;
          handler.postDelayed(flushTask, 300L);
          Log.i("ElverenVoiceGate", "voice coalescing pending=" + queue.size());
        }
      }
      Context enqueueContext = appContext;
      // Prefetch only when this text started a new batch and online voice is enabled. That
      // preference defaults to true.
      if (first && enqueueContext != null
          && enqueueContext
              .getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE)
              .getBoolean("online_voice_enabled", true)) {
        // Prefetch the online voice unless it is cached or already being fetched.
        OnlineTts onlineTts = OnlineTts.getInstance();
        String prefetchText = cleaned.trim();
        if (!prefetchText.isEmpty()) {
          onlineTts.context = enqueueContext.getApplicationContext();
          ChoiceItem voice = OnlineTts.selectVoice(enqueueContext);
          // The NUL separator keeps voice and text distinct inside the key. Matching
          // pendingPrefetchKey stops the same pair being submitted twice in a row.
          String key = (String) voice.id + '\0' + prefetchText;
          if (onlineTts.getCachedAudio(prefetchText, (String) voice.id) == null
              && !key.equals(onlineTts.pendingPrefetchKey)) {
            onlineTts.pendingPrefetchKey = key;
            onlineTts.synthesisExecutor.execute(new OnlineTtsTask(onlineTts, prefetchText, voice, key, 3));
          }
        }
      }
    }
  }
}
