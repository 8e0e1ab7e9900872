/*
 * Singleton that synthesizes speech with an embedded eSpeak engine and streams 16-bit mono PCM to
 * an AudioTrack while holding a partial wake lock. A volatile generation counter works as a
 * cancellation token. speak and stop each increment it, and playAudio keeps writing and waiting
 * only while the generation it was given still matches. stateLock guards the synthesizer, context,
 * wake lock and pending queue. audioLock guards the track, the frame count and the PCM buffer, and
 * where both locks are held audioLock is taken first. Every path through playAudio ends by
 * releasing the wake lock.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.util.Log;

import com.reecedunn.espeak.SpeechSynthesis;
import com.reecedunn.espeak.Voice;
import com.reecedunn.espeak.VoiceVariant;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EmbeddedTtsPlayer
{
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
	 */
	public static volatile EmbeddedTtsPlayer instance;
	public final Object stateLock = new Object();
	public final Object audioLock = new Object();
	public final ArrayDeque pendingUtterances = new ArrayDeque();
	public final ExecutorService executor = Executors.newSingleThreadExecutor(new TtsThreadFactory());
	/**
	 * A playback call compares this to the value it was given, and any change ends that playback.
	 */
	public volatile int generation;
	public Context context;
	public SpeechSynthesis synthesizer;
	public AudioTrack audioTrack;
	public PowerManager.WakeLock wakeLock;
	public boolean ready;
	public boolean starting;
	/**
	 * Frames are 16-bit mono, so two bytes each; the count is reset at the start and end of
	 * playAudio and by stop.
	 */
	public long framesWritten;
	public ByteArrayOutputStream pcmBuffer;
	
	public static EmbeddedTtsPlayer getInstance()
	{
		if (instance == null) {
			synchronized (EmbeddedTtsPlayer.class) {
				if (instance == null) {
					instance = new EmbeddedTtsPlayer();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Picks the first voice whose locale language or identifier is "zh", ignoring case, and
	 * applies the male variant. If none matches, the loop ends and Preconditions.throwIllegalState
	 * is called with a message.
	 */
	public static void selectChineseVoice(SpeechSynthesis synthesizer) {
		for (final Voice voice : synthesizer.getAvailableVoices()) {
			if ("zh".equalsIgnoreCase(voice.locale.getLanguage()) || "zh".equalsIgnoreCase(voice.identifier)) {
				synthesizer.setVoice(voice, VoiceVariant.parseVoiceVariant("male"));
				Log.i("ElverenTts", "selected embedded voice=" + voice.name + " identifier=" + voice.identifier);
				return;
			}
		}
		Preconditions.throwIllegalState("Chinese voice not found");
	}
	
	public final void playAudio(final byte[] audio, final int generationMatch) {
		// There is nothing to play, but the wake lock taken by speak still has to be released.
		if (audio.length == 0) {
			releaseWakeLock();
			return;
		}
		long frames;
		synchronized (audioLock) {
			try {
				if (audioTrack == null) {
					int sampleRate;
					synchronized (stateLock) {
						if (synthesizer != null) {
							sampleRate = synthesizer.getSampleRate();
						}
						else {
							sampleRate = 22050;
						}
					}
					final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// The buffer holds at least two seconds: sampleRate * 2 bytes per sample * 2,
					// so 22050 Hz gives 88200 bytes, unless the platform minimum is larger. 8192
					// is used when getMinBufferSize returns zero or a negative error code.
					final int bufferSize = Math.max((minBufferSize > 0) ? minBufferSize : 8192, sampleRate * 2 * 2);
					audioTrack = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(bufferSize).build();
					framesWritten = 0L;
					Log.i("ElverenTts", "audio buffer bytes=" + bufferSize);
				}
				framesWritten = 0L;
				int i = 0;
				// Non-blocking writes let the loop notice a generation change between chunks
				// instead of staying inside write.
				while (i < audio.length && generationMatch == generation) {
					final int written = audioTrack.write(audio, i, audio.length - i, AudioTrack.WRITE_NON_BLOCKING);
					if (written < 0) {
						Log.e("ElverenTts", "audio write failed result=" + written);
						break;
					}
					// The buffer is full, so playback is started to drain it, then the loop waits
					// 10 ms; wait releases audioLock so stop can pause and flush in the meantime.
					if (written == 0) {
						if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
							audioTrack.play();
						}
						audioLock.wait(10L);
						continue;
					}
					i += written;
					// Two bytes per frame, so 4410 bytes written adds 2205 frames.
					framesWritten += written / 2L;
				}
				// Audio that fit into the buffer in one go never reached the zero-write branch, so
				// playback starts here; after a cancel the track is left unstarted.
				if (i >= audio.length && generationMatch == generation && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.play();
				}
				frames = this.framesWritten;
			}
			catch (Throwable t) {
				Log.e("ElverenTts", "audio playback failed", t);
				releaseWakeLock();
				return;
			}
		}
		// Wait up to 30 seconds for the written frames to finish playing
		final long deadline = System.currentTimeMillis() + 30000L;
		// Polling ends once the head reaches the written frame count, or the track is gone or not
		// playing, or a newer generation has taken over; the lock is dropped while sleeping.
		while (System.currentTimeMillis() < deadline) {
			synchronized (audioLock) {
				if (audioTrack == null || generationMatch != generation || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING || audioTrack.getPlaybackHeadPosition() >= frames) {
					break;
				}
			}
			try {
				Thread.sleep(20L);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see it after the early exit.
				Thread.currentThread().interrupt();
				break;
			}
		}
		synchronized (audioLock) {
			if (audioTrack != null) {
				Log.i("ElverenTts", "audio playback complete frames=" + frames + " underruns=" + audioTrack.getUnderrunCount());
				try {
					// Pause and flush leave the track reusable, since the next call builds a new
					// track only when none exists.
					audioTrack.pause();
					audioTrack.flush();
				}
				catch (Throwable t) {
					Log.w("ElverenTts", "audio completion cleanup failed", t);
				}
			}
			framesWritten = 0L;
		}
		releaseWakeLock();
	}
	
	public final void releaseWakeLock() {
		synchronized (stateLock) {
			// The lock may already have timed out; it is not reference counted, so a single
			// release frees it.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				Log.d("ElverenTts", "wake lock released");
			}
		}
	}
	
	public final void speak(final String text) {
		SpeechSynthesis synthesizer;
		synchronized (stateLock) {
			// Read under the lock, then used outside it so synthesis does not hold stateLock.
			synthesizer = this.synthesizer;
		}
		if (synthesizer != null) {
			try {
				synchronized (stateLock) {
					if (context != null) {
						if (wakeLock == null) {
							final PowerManager powerManager = context.getSystemService(PowerManager.class);
							if (powerManager != null) {
								// Created once and kept; setReferenceCounted(false) means repeated
								// acquires need only one release.
								wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElverenTts:utterance");
								wakeLock.setReferenceCounted(false);
							}
						}
						if (wakeLock != null && !wakeLock.isHeld()) {
							// The 60-second timeout frees the lock even if no release call is ever
							// reached.
							wakeLock.acquire(60000L);
							Log.d("ElverenTts", "wake lock acquired");
						}
					}
				}
			}
			catch (Throwable t) {
				// A wake lock failure is only logged, and synthesis still goes ahead.
				Log.w("ElverenTts", "wake lock acquire failed", t);
			}
			try {
				Log.i("ElverenTts", "speak requested text=" + text);
				// Incremented first so any playback still running from an earlier utterance stops
				// writing and waiting.
				++generation;
				synchronized (audioLock) {
					pcmBuffer = new ByteArrayOutputStream();
				}
				synthesizer.synthesize(text, false);
			}
			catch (Throwable t) {
				// No playback will follow, so the buffer is dropped and the wake lock released.
				Log.e("ElverenTts", "embedded TTS synthesis failed", t);
				synchronized (audioLock) {
					pcmBuffer = null;
				}
				releaseWakeLock();
			}
		}
	}
	
	public final void stop() {
		// Incremented before anything else so a running playAudio loop sees the change at its next
		// check.
		++generation;
		SpeechSynthesis synthesizer;
		synchronized (stateLock) {
			pendingUtterances.clear();
			synthesizer = this.synthesizer;
		}
		if (synthesizer != null) {
			try {
				// Called outside stateLock; failures are only logged so the audio cleanup below
				// still runs.
				synthesizer.stop();
			}
			catch (Throwable t) {
				Log.w("ElverenTts", "embedded TTS stop failed", t);
			}
		}
		synchronized (audioLock) {
			pcmBuffer = null;
			if (audioTrack != null) {
				try {
					audioTrack.pause();
					audioTrack.flush();
				}
				catch (Throwable t) {
					Log.w("ElverenTts", "audio stop failed", t);
				}
			}
			framesWritten = 0L;
		}
		releaseWakeLock();
	}
}
