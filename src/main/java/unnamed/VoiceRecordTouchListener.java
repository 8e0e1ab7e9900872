/*
 * Drives voice-message recording on a ChatPanel from touch events, keeping all recording state in
 * the panel's fields, not in the listener. A press checks that voice mode is on, no recording
 * runs, chat is reachable, no earlier clip is still sending and the microphone permission is held,
 * then starts a MediaRecorder writing a fresh cache file and schedules the panel's recordTask.
 * Moves arm or disarm cancel by how far the finger has slid up from the press point.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Press-and-hold voice recording. A press starts the recorder. Release calls stopRecording with
 * true unless cancel is armed, and a cancel event always passes false.
 */
public final class VoiceRecordTouchListener implements View.OnTouchListener {
    public final ChatPanel panel;

    public VoiceRecordTouchListener(ChatPanel panel) { this.panel = panel; }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                panel.touchStartY = event.getY();
                panel.releaseToCancel = false;
                // These refusals still return true, so the gesture stays with this view though
                // nothing records.
                if (!panel.voiceMode || panel.recorder != null) break;
                // Chat counts as reachable when a session exists or peer discovery is running; the
                // press is refused only when neither holds.
                if (panel.session == null && (panel.peerDiscovery == null || !panel.peerDiscovery.running)) {
                    ToastUtils.show(panel, "聊天未连接，请稍候", Toast.LENGTH_SHORT);
                    break;
                }
                if (panel.audioSending) {
                    ToastUtils.show(panel, "上一条语音还在发送，请稍候", Toast.LENGTH_SHORT);
                    break;
                }
                boolean granted;
                try {
                    granted = panel.getContext().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception ignored) {
                    granted = false;
                }
                if (!granted) {
                    // Request the permission through the first Activity found in the context chain.
                    Activity activity = null;
                    Context context = panel.getContext();
                    // Activity is itself a ContextWrapper, so the test inside the loop finds it
                    // before the chain ends at a non-wrapper context.
                    while (context instanceof ContextWrapper) {
                        if (context instanceof Activity) {
                            activity = (Activity) context;
                            break;
                        }
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    if (activity != null) {
                        ToastUtils.show(panel, "请允许录音权限后再点语音", Toast.LENGTH_SHORT);
                        // No recording starts; the user must press again after granting, and 8801
                        // is the request code the Activity's permission result callback receives.
                        activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 8801);
                    } else {
                        ToastUtils.show(panel, "无法申请录音权限", Toast.LENGTH_SHORT);
                    }
                    break;
                }
                MediaRecorder recorder = null;
                try {
                    File dir = new File(panel.getContext().getCacheDir(), "chat_audio");
                    if (!dir.exists()) dir.mkdirs();
                    File file = new File(dir, "rec_" + System.currentTimeMillis() + ".m4a");
                    // MediaRecorder needs this order: source, format, encoder and its parameters,
                    // output file, then prepare before start; here mono AAC at 22050 Hz and 24000
                    // bits per second.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setAudioSamplingRate(22050);
                    recorder.setAudioEncodingBitRate(24000);
                    recorder.setAudioChannels(1);
                    recorder.setOutputFile(file.getAbsolutePath());
                    recorder.prepare();
                    recorder.start();
                    // The panel takes the recorder, file and start time only after start succeeds.
                    panel.recorder = recorder;
                    panel.audioFile = file;
                    panel.recordStartTime = System.currentTimeMillis();
                    panel.releaseToCancel = false;
                    panel.updateRecordingHint(0);
                    // The task is built once and reused across recordings; its first run comes 250
                    // ms after start.
                    if (panel.recordTask == null) panel.recordTask = new ChatPollTask(panel, 1);
                    panel.handler.postDelayed(panel.recordTask, 250L);
                } catch (Exception ignored) {
                    // The guard above made panel.recorder null on entry, so a set field means the
                    // failure came after start, while updating the hint or scheduling the task.
                    if (panel.recorder != null) {
                        MediaRecorder started = panel.recorder;
                        panel.recorder = null;
                        try { started.stop(); } catch (Exception ignored2) {}
                        try { started.release(); } catch (Exception ignored2) {}
                    } else if (recorder != null) {
                        // prepare or start failed before the panel took the recorder.
                        try { recorder.release(); } catch (Exception ignored2) {}
                    }
                    ToastUtils.show(panel, "录音启动失败，请重试", Toast.LENGTH_SHORT);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A touchStartY of 0 turns off cancel tracking.
                if (panel.recorder != null && panel.touchStartY > 0) {
                    // Sliding up lowers y and makes the difference positive: touchStartY 600 and y
                    // 400 give 200, which arms cancel if above panel.dp(80).
                    boolean nowCancel = (panel.touchStartY - event.getY()) > panel.dp(80);
                    // The hint is redrawn only when the cancel state flips, with elapsed whole
                    // seconds, e.g. 4700 ms gives 4.
                    if (nowCancel != panel.releaseToCancel) {
                        panel.releaseToCancel = nowCancel;
                        panel.updateRecordingHint((int) ((System.currentTimeMillis() - panel.recordStartTime) / 1000));
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (panel.recorder != null) panel.stopRecording(!panel.releaseToCancel);
                panel.releaseToCancel = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (panel.recorder != null) panel.stopRecording(false);
                panel.releaseToCancel = false;
                break;
            }
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
        return true;
    }
}
