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
 * Press-and-hold voice recording. A press starts the recorder. Release calls setRecording with
 * true unless cancel is armed, and a cancel event always passes false.
 */
public final class VoiceRecordTouchListener implements View.OnTouchListener {
    public final ChatPanel chatView;

    public VoiceRecordTouchListener(ChatPanel chatView) { this.chatView = chatView; }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        ChatPanel this$0 = chatView;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Both are reset on every press, even when recording does not start.
                this$0.touchStartY = event.getY();
                this$0.releaseToCancel = false;
                // Ignore the press if voice is off or a recorder already exists, so one press
                // never starts a second recorder.
                if (!this$0.voiceMode || this$0.recorder != null) break;
                // Chat counts as connected with either a socket or a running peer discovery.
                if (this$0.session == null && (this$0.peerDiscovery == null || !this$0.peerDiscovery.running)) {
                    ToastUtils.show(this$0, "聊天未连接，请稍候", Toast.LENGTH_SHORT);
                    break;
                }
                if (this$0.audioSending) {
                    ToastUtils.show(this$0, "上一条语音还在发送，请稍候", Toast.LENGTH_SHORT);
                    break;
                }
                boolean granted;
                try {
                    // Any exception while checking the permission counts as not granted.
                    granted = this$0.getContext().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception ignored) {
                    granted = false;
                }
                if (!granted) {
                    // Request the permission through the first Activity found in the context chain.
                    Activity act = null;
                    Context ctx = this$0.getContext();
                    // A view's context may wrap the Activity, so unwrap until one is found. The
                    // loop ends with null at a base that is not a wrapper.
                    while (ctx instanceof ContextWrapper) {
                        if (ctx instanceof Activity) {
                            act = (Activity) ctx;
                            break;
                        }
                        ctx = ((ContextWrapper) ctx).getBaseContext();
                    }
                    if (act != null) {
                        ToastUtils.show(this$0, "请允许录音权限后再点语音", Toast.LENGTH_SHORT);
                        // 8801 is the request code the activity receives in its permission result.
                        act.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 8801);
                    } else {
                        ToastUtils.show(this$0, "无法申请录音权限", Toast.LENGTH_SHORT);
                    }
                    // This press never records; the user must press again after granting.
                    break;
                }
                MediaRecorder rec = null;
                try {
                    File dir = new File(this$0.getContext().getCacheDir(), "chat_audio");
                    // The result of mkdirs is not checked. A missing directory fails in prepare or
                    // start and lands in the catch.
                    if (!dir.exists()) dir.mkdirs();
                    File f = new File(dir, "rec_" + System.currentTimeMillis() + ".m4a");
                    // MediaRecorder setters must come in this order: source, format, encoder and
                    // its settings, output file, then prepare and start.
                    rec = new MediaRecorder();
                    rec.setAudioSource(MediaRecorder.AudioSource.MIC);
                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    rec.setAudioSamplingRate(22050);
                    rec.setAudioEncodingBitRate(24000);
                    rec.setAudioChannels(1);
                    rec.setOutputFile(f.getAbsolutePath());
                    rec.prepare();
                    rec.start();
                    // The fields are set only after start succeeds.
                    this$0.recorder = rec;
                    this$0.audioFile = f;
                    this$0.recordStartTime = System.currentTimeMillis();
                    this$0.releaseToCancel = false;
                    this$0.updateRecordingHint(0);
                    // The poll task is created once and reused, and its first run comes 250 ms
                    // after the press.
                    if (this$0.recordTask == null) this$0.recordTask = new ChatPollTask(this$0, 1);
                    this$0.handler.postDelayed(this$0.recordTask, 250L);
                } catch (Exception ignored) {
                    if (this$0.recorder != null) {
                        MediaRecorder r = this$0.recorder;
                        this$0.recorder = null;
                        try { r.stop(); } catch (Exception ignored2) {}
                        try { r.release(); } catch (Exception ignored2) {}
                    } else if (rec != null) {
                        // prepare or start failed before the panel took the recorder.
                        try { rec.release(); } catch (Exception ignored2) {}
                    }
                    ToastUtils.show(this$0, "录音启动失败，请重试", Toast.LENGTH_SHORT);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A touchStartY of 0 turns off cancel tracking.
                if (this$0.recorder != null && this$0.touchStartY > 0) {
                    // Cancel arms when the finger moves more than 80dp above the press point, and
                    // moving back down disarms it.
                    boolean nowCancel = (this$0.touchStartY - event.getY()) > this$0.dp(80);
                    if (nowCancel != this$0.releaseToCancel) {
                        this$0.releaseToCancel = nowCancel;
                        // The timer is redrawn only on a state change, in whole seconds; for
                        // example, 2500 ms shows 2.
                        this$0.updateRecordingHint((int) ((System.currentTimeMillis() - this$0.recordStartTime) / 1000));
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (this$0.recorder != null) this$0.stopRecording(!this$0.releaseToCancel);
                this$0.releaseToCancel = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (this$0.recorder != null) this$0.stopRecording(false);
                this$0.releaseToCancel = false;
                break;
            }
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
        return true;
    }
}
