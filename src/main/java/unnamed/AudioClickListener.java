package unnamed;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A tap on a voice bubble plays the clip, or stops it when that bubble is the one playing. Only
 * one clip plays at a time; the end of the clip stops it like a second tap.
 */
public final class AudioClickListener implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    public final ChatPanel panel;
    public final TextView view;
    public final byte[] audio;
    public final int seconds;

    public AudioClickListener(ChatPanel panel, TextView view, byte[] audio, int seconds) {
        this.panel = panel;
        this.view = view;
        this.audio = audio;
        this.seconds = seconds;
    }

    @Override
    public final void onClick(View clicked) {
        boolean wasPlaying = panel.playingView == view;
        panel.stopPlayback();
        if (wasPlaying) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            File dir = new File(panel.getContext().getCacheDir(), "chat_audio");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, "play.m4a");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(audio);
            }
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
        } catch (Exception e) {
            player.release();
            ToastUtils.show(panel, "语音播放失败", Toast.LENGTH_SHORT);
            return;
        }
        panel.mediaPlayer = player;
        panel.playingView = view;
        panel.playingSeconds = seconds;
        view.setText("■ " + seconds + "″");
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        if (panel.mediaPlayer == player) {
            panel.stopPlayback();
        }
    }
}
