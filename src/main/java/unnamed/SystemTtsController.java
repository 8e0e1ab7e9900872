/*
 * Picks a local text-to-speech engine, builds a platform TextToSpeech for it, and routes each text
 * either to that engine or to AppHelper.speakFallback. start chooses a package and calls
 * createEngine, whose init listener calls onTtsInit. onTtsInit sets up audio and language, may
 * restart once with the system default engine, and then drains pendingTexts to the local engine or
 * to the online path. The tts, pendingTexts, restarting and retryScheduled fields are shared
 * across threads and guarded by lock, while pendingUtterances decides when the wake lock may be
 * released.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemTtsController {
  /**
   * Preferred engine packages in priority order. start takes the first one registered as a TTS
   * service, or, when no service is registered at all, the first one that is installed.
   */
  public static final String[] enginePackages = {
    "com.heytap.speechassist",
    "com.coloros.speechassist",
    "com.oplus.speechassist",
    "com.oppo.speechassist",
    "com.iflytek.speechsuite",
    "com.xiaomi.mibr",
    "com.samsung.android.tts",
    "com.google.android.tts",
  };
  /**
   * A Handler on the main looper that runs retryTask after its delay.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Volatile so that the double-checked locking in getInstance never hands out a partly built
   * controller.
   */
  public static volatile SystemTtsController instance;
  public final Object lock = new Object();
  /**
   * Texts waiting for engine initialization. onTtsInit and the failure paths copy and clear it
   * under lock, then speak the copy outside the lock.
   */
  public final ArrayDeque<String> pendingTexts = new ArrayDeque();
  /**
   * Maps utterance id to text for submissions in flight. speak writes to it outside lock, hence
   * the concurrent map, and releaseWakeLock keeps the wake lock while it is non-empty.
   */
  public final ConcurrentHashMap<String, String> pendingUtterances = new ConcurrentHashMap();
  /**
   * Posted 6000 ms after a fallback restart, and removed by onTtsInit and stopAll.
   */
  public final RetryTask retryTask = new RetryTask(5, this);
  public Context context;
  public volatile TextToSpeech tts;
  public PowerManager.WakeLock wakeLock;
  public String enginePackage;
  public volatile boolean ready;
  /**
   * Set while an engine is being created. start returns early while either this or ready is set,
   * so it does not begin a second creation.
   */
  public boolean restarting;
  /**
   * Prevents retryTask from being posted twice.
   */
  public boolean retryScheduled;
  /**
   * Reset by each start, so the system-default retry in onTtsInit happens at most once per start.
   */
  public boolean fallbackTried;
  public volatile String currentUtteranceId = null;

  public static void onTtsInit(SystemTtsController controller, int status) {
    // ok becomes true only when init succeeded, the engine is still set and initLanguage accepted
    // a locale. Any exception during setup leaves it false.
    boolean ok = false;
    try {
      TextToSpeech engine = controller.tts;
      if (status == TextToSpeech.SUCCESS && engine != null) {
        engine.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        ok = initLanguage(engine);
        if (ok) {
          engine.setOnUtteranceProgressListener(new SystemTtsListener(controller));
        }
      }
    } catch (Throwable t) {
      Log.w("ElverenSystemTts", "system TTS setup failed", t);
    }
    // Publishing the result, clearing restarting and cancelling the retry all happen under lock. A
    // failed engine is shut down here, which also nulls tts, so speak then routes text online.
    synchronized (controller.lock) {
      controller.ready = ok;
      controller.restarting = false;
      mainHandler.removeCallbacks(controller.retryTask);
      controller.retryScheduled = false;
      if (!ok) {
        controller.shutdownEngine();
      }
    }

    // When the chosen engine cannot initialize, retry once with the system default engine
    // before the queued texts fall back to the online voice.
    String restartPackage = null;
    if (!ok) {
      String systemDefault = SystemTtsController.readSystemDefaultEngine(controller.context);
      String current = controller.enginePackage;
      // The retry needs a known current package that differs from the system default, and
      // getApplicationInfo throws when that default is not installed. Example: package A fails and
      // default B is installed, so restartPackage is B; if fallbackTried were already set, the
      // texts would go online instead.
      if (!controller.fallbackTried && current != null && systemDefault != null
          && !current.equals(systemDefault)) {
        try {
          controller.context.getPackageManager().getApplicationInfo(systemDefault, 0);
          restartPackage = systemDefault;
        } catch (Throwable ignored) {
          restartPackage = null;
        }
      }
    }
    if (restartPackage != null) {
      Log.i(
          "ElverenSystemTts",
          "local TTS engine " + controller.enginePackage + " unusable, retrying system default engine "
              + restartPackage);
      controller.fallbackTried = true;
      controller.enginePackage = restartPackage;
      // restarting is raised again before createEngine so that start does not begin another
      // engine, and retryTask is posted unless one is already pending.
      synchronized (controller.lock) {
        controller.restarting = true;
        if (!controller.retryScheduled) {
          controller.retryScheduled = true;
          mainHandler.postDelayed(controller.retryTask, 6000L);
        }
      }
      controller.createEngine(controller.context);
      // Returning here leaves pendingTexts untouched, so those texts wait for the second init
      // instead of going online.
      return;
    }

    ArrayDeque<String> pending;
    synchronized (controller.lock) {
      // The texts are copied and cleared under lock, and spoken afterwards, so the engine and
      // fallback calls run without holding lock.
      pending = new ArrayDeque(controller.pendingTexts);
      controller.pendingTexts.clear();
    }
    Log.i("ElverenSystemTts", "local TTS ready=" + ok + " pending=" + pending.size());
    if (ok) {
      AppHelper.voiceReady = true;
      // Resetting voiceBlockedUntil to 0 clears any earlier block on the local voice.
      AppHelper.voiceBlockedUntil = 0L;
      Log.i("ElverenVoiceChain", "local TTS engine detected, preferring local voice");
      String detectedPackage =
          controller.enginePackage == null
              ? SystemTtsController.readSystemDefaultEngine(controller.context)
              : controller.enginePackage;
      controller.recordEngineState(detectedPackage, true);
      // Mode 1 (QUEUE_ADD): each queued text follows the one before instead of flushing it.
      while (!pending.isEmpty()) {
        controller.speak(pending.removeFirst(), TextToSpeech.QUEUE_ADD);
      }
    } else {
      AppHelper.voiceReady = false;
      // 300000 ms is five minutes.
      AppHelper.suppressLocalVoice(300000L);
      Log.i("ElverenVoiceChain", "no usable local TTS engine, preferring online voice");
      controller.recordEngineState(controller.enginePackage, false);
      controller.flushToOnline(pending);
    }
  }

  /**
   * Returns the trimmed tts_default_synth secure setting, or null when the setting is unset,
   * whitespace only, or cannot be read.
   */
  public static String readSystemDefaultEngine(Context context) {
    try {
      String value = Settings.Secure.getString(context.getContentResolver(), "tts_default_synth");
      if (value != null) {
        value = value.trim();
        if (!value.isEmpty()) return value;
      }
    } catch (Throwable t) {
      Log.w("ElverenSystemTts", "read default TTS engine failed", t);
    }
    return null;
  }

  public static SystemTtsController getInstance() {
    // The unsynchronized check skips the monitor once the instance exists. The second check stops
    // two threads that both saw null from each creating a controller.
    if (instance == null) {
      synchronized (SystemTtsController.class) {
        if (instance == null) {
          instance = new SystemTtsController();
        }
      }
    }
    return instance;
  }

  public static HashSet<String> listTtsEnginePackages(Context context) {
    HashSet<String> packages = new HashSet();
    try {
      // Resolves services that answer the TTS_SERVICE action. Package names are trimmed and blank
      // ones skipped, and the HashSet removes duplicates when a package has several services. A
      // failed query yields an empty set.
      Intent probe = new Intent("android.intent.action.TTS_SERVICE");
      List<ResolveInfo> engines = context.getPackageManager().queryIntentServices(probe, 0);
      if (engines != null) {
        for (ResolveInfo info : engines) {
          if (info != null && info.serviceInfo != null && info.serviceInfo.packageName != null) {
            String pkg = info.serviceInfo.packageName.trim();
            if (!pkg.isEmpty()) packages.add(pkg);
          }
        }
      }
    } catch (Throwable t) {
      Log.w("ElverenSystemTts", "system TTS engine query failed", t);
    }
    return packages;
  }

  public static boolean initLanguage(TextToSpeech tts) {
    // Locales are tried in this order and the first accepted one stays set. Any result other than
    // LANG_MISSING_DATA or LANG_NOT_SUPPORTED counts as accepted: if simplified Chinese is not
    // supported but Chinese returns LANG_AVAILABLE, Chinese is kept and true is returned.
    Locale[] locales = {Locale.SIMPLIFIED_CHINESE, Locale.CHINESE, Locale.getDefault()};
    for (Locale locale : locales) {
      int result = tts.setLanguage(locale);
      Log.i("ElverenSystemTts", "system TTS language=" + locale + " result=" + result);
      if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) return true;
    }
    return false;
  }

  /**
   * The fields are reset even if shutdown throws. The callers in this class run it while holding
   * lock.
   */
  public final void shutdownEngine() {
    if (this.tts != null) {
      try {
        this.tts.shutdown();
      } catch (Throwable t) {
        Log.w("ElverenSystemTts", "system TTS shutdown failed", t);
      }
    }
    this.tts = null;
    this.ready = false;
    this.currentUtteranceId = null;
  }

  public final void createEngine(Context context) {
    try {
      String pkg;
      synchronized (this.lock) {
        // enginePackage is read under lock because onTtsInit may replace it for the fallback
        // retry.
        pkg = this.enginePackage;
      }
      TextToSpeech engine;
      // A null package selects the platform default engine, and a named package uses the
      // three-argument constructor. Both forward init to onTtsInit.
      if (pkg == null) {
        engine = new TextToSpeech(context, status -> SystemTtsController.onTtsInit(this, status));
      } else {
        TextToSpeech.OnInitListener listener =
            status -> SystemTtsController.onTtsInit(this, status);
        engine = new TextToSpeech(context, listener, pkg);
      }
      synchronized (this.lock) {
        this.tts = engine;
      }
    } catch (Throwable t) {
      Log.w("ElverenSystemTts", "system TTS initialization failed", t);
      AppHelper.voiceReady = false;
      AppHelper.suppressLocalVoice(300000L);
      Log.i("ElverenVoiceChain", "no usable local TTS engine, preferring online voice");
      this.recordEngineState(this.enginePackage, false);
      ArrayDeque<String> pending;
      synchronized (this.lock) {
        this.shutdownEngine();
        this.restarting = false;
        pending = new ArrayDeque(this.pendingTexts);
        this.pendingTexts.clear();
      }
      this.flushToOnline(pending);
    }
  }

  /**
   * Sends the texts in queue order to the online voice and leaves the given deque empty.
   */
  public final void flushToOnline(ArrayDeque<String> pending) {
    while (!pending.isEmpty()) AppHelper.speakFallback(this.context, pending.removeFirst());
  }

  public final void start(Context context) {
    // The application context is used when available, and only the first context ever passed is
    // stored.
    Context app = context.getApplicationContext();
    if (app != null) context = app;
    String chosen = null;
    synchronized (this.lock) {
      if (this.context == null) this.context = context;
      // Returns early when an engine is ready or is being created.
      if (this.ready || this.restarting) return;
      this.restarting = true;
      this.fallbackTried = false;
      HashSet<String> available = SystemTtsController.listTtsEnginePackages(context);
      String systemDefault = SystemTtsController.readSystemDefaultEngine(context);
      // The choice order is: the system default if it is a registered service, then the first
      // registered enginePackages entry, then any registered package, and only when none is
      // registered, the installed default or the first installed entry. Example: registered {A,
      // C}, default B unregistered, and C listed before A gives C.
      if (systemDefault != null && available.contains(systemDefault)) {
        chosen = systemDefault;
      } else {
        for (String candidate : enginePackages) {
          if (available.contains(candidate)) {
            chosen = candidate;
            break;
          }
        }
        if (chosen == null && !available.isEmpty()) {
          // HashSet order is unspecified, so which registered package is taken here is not
          // defined.
          chosen = available.iterator().next();
        } else if (chosen == null) {
          // No engine service is registered: fall back to installed packages.
          if (systemDefault != null) {
            try {
              context.getPackageManager().getApplicationInfo(systemDefault, 0);
              chosen = systemDefault;
            } catch (Throwable ignored) {
            }
          }
          if (chosen == null) {
            for (String candidate : enginePackages) {
              try {
                context.getPackageManager().getApplicationInfo(candidate, 0);
                chosen = candidate;
                break;
              } catch (Throwable ignored) {
              }
            }
          }
        }
      }
      this.enginePackage = chosen;
    }
    // When no engine is found, queued texts go straight to the online voice and restarting is
    // cleared, so a later start can probe again.
    if (chosen == null) {
      Log.w("ElverenSystemTts", "startup probe: no local TTS engine, using online voice");
      AppHelper.voiceReady = false;
      AppHelper.suppressLocalVoice(300000L);
      Log.i("ElverenVoiceChain", "no usable local TTS engine, preferring online voice");
      this.recordEngineState(null, false);
      ArrayDeque<String> pending;
      synchronized (this.lock) {
        this.restarting = false;
        pending = new ArrayDeque(this.pendingTexts);
        this.pendingTexts.clear();
      }
      this.flushToOnline(pending);
    } else {
      Log.i(
          "ElverenSystemTts",
          "startup probe: local TTS engine found package=" + (chosen == null ? "system-default" : chosen));
      // voiceReady is set before the engine has initialized, and onTtsInit sets it false again if
      // init fails.
      AppHelper.voiceReady = true;
      AppHelper.voiceBlockedUntil = 0L;
      Log.i("ElverenVoiceChain", "local TTS engine detected, preferring local voice");
      this.createEngine(context);
    }
  }

  public final void recordEngineState(String pkg, boolean localReady) {
    Context ctx = this.context;
    // Nothing is recorded before start has stored a context. The mode, the package (empty string
    // for none) and the current time are written with apply, which saves asynchronously, and
    // failures are only logged.
    if (ctx == null) return;
    String mode = localReady ? "local" : "online";
    try {
      ctx.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE)
          .edit()
          .putString("tts_engine_mode", mode)
          .putString("tts_engine_package", pkg == null ? "" : pkg)
          .putLong("tts_engine_checked_at", System.currentTimeMillis())
          .apply();
    } catch (Throwable t) {
      Log.w("ElverenSystemTts", "record TTS engine state failed", t);
    }
    Log.i("ElverenSystemTts", "TTS engine detected mode=" + mode + " package=" + (pkg == null ? "none" : pkg));
  }

  public final void releaseWakeLock() {
    synchronized (this.lock) {
      // The wake lock is kept while any utterance is still pending. Because it is not
      // reference-counted, a single release frees it no matter how many times speak acquired it.
      if (!this.pendingUtterances.isEmpty()) return;
      if (wakeLock != null && wakeLock.isHeld()) {
        try {
          this.wakeLock.release();
        } catch (Throwable t) {
          Log.w("ElverenSystemTts", "system TTS wake lock release failed", t);
        }
      }
    }
  }

  public final void speak(String text, int queueMode) {
    TextToSpeech engine;
    synchronized (this.lock) {
      engine = this.tts;
    }
    if (engine == null) {
      AppHelper.speakFallback(this.context, text);
    } else {
      // The id is registered in pendingUtterances before the engine call, so a concurrent
      // releaseWakeLock keeps the lock held for it.
      String utteranceId = "system-" + System.nanoTime();
      this.currentUtteranceId = utteranceId;
      this.pendingUtterances.put(utteranceId, text);
      synchronized (this.lock) {
        // The wake lock is created lazily, once, and acquired with a 30000 ms timeout, so it
        // lapses after 30 seconds even if never released.
        if (this.wakeLock == null) {
          PowerManager power = this.context.getSystemService(PowerManager.class);
          if (power != null) {
            this.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElverenSystemTts:utterance");
            this.wakeLock.setReferenceCounted(false);
          }
        }
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
          this.wakeLock.acquire(30000L);
        }
      }
      int result;
      try {
        // Queue mode 0 is QUEUE_FLUSH, which drops whatever the engine is currently speaking.
        // Mode 1 is QUEUE_ADD, which plays the text after it.
        result = engine.speak(text, queueMode, new Bundle(), utteranceId);
        Log.i("ElverenSystemTts", "system TTS submitted result=" + result + " utteranceId=" + utteranceId);
      } catch (Throwable t) {
        Log.w("ElverenSystemTts", "system TTS submit failed", t);
        result = TextToSpeech.ERROR;
      }
      // On rejection or an exception, the id is dropped so the wake lock can be released, the
      // local voice is suppressed for 60000 ms, and the same text goes to the online voice.
      if (result != TextToSpeech.SUCCESS) {
        this.pendingUtterances.remove(utteranceId);
        this.releaseWakeLock();
        AppHelper.suppressLocalVoice(60000L);
        AppHelper.speakFallback(this.context, text);
      }
    }
  }

  public final void stopAll() {
    TextToSpeech engine;
    synchronized (this.lock) {
      // Pending texts and utterance ids are cleared under lock, so the final releaseWakeLock finds
      // nothing pending and releases the lock.
      mainHandler.removeCallbacks(this.retryTask);
      this.retryScheduled = false;
      this.pendingTexts.clear();
      this.pendingUtterances.clear();
      engine = this.tts;
    }
    this.currentUtteranceId = null;
    if (engine != null) {
      try {
        // stop is called outside lock, on the engine captured above.
        engine.stop();
      } catch (Throwable t) {
        Log.w("ElverenSystemTts", "system TTS stop failed", t);
      }
    }
    this.releaseWakeLock();
  }
}
