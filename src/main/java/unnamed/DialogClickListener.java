/*
 * One dialog click handler serves three actions chosen by kind. Kind 0 picks a TTS voice from a
 * choice list, kind 1 saves a forum nickname and signature, and any other value posts a comment.
 * The primary and secondary objects hold different types for each kind and are cast inside each
 * branch, so the constructor arguments must match the kind used.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object primary;
    public final Object secondary;
    public final MainActivity activity;
    public final int kind;

    public DialogClickListener(MainActivity activity, Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                Button btnTtsVoice = (Button) secondary;
                // which is the index of the tapped entry in the ChoiceItem array passed as
                // primary.
                ChoiceItem item = ((ChoiceItem[]) primary)[which];
                String voiceId = (String) item.id;
                // Only the first 3 entries of OnlineTts.VOICES are checked, and the id is saved
                // only on a match. The button label and the spoken sample are updated either way.
                for (int i = 0; i < 3; ++i) {
                    ChoiceItem voiceEntry = OnlineTts.VOICES[i];
                    if (((String) voiceEntry.id).equals(voiceId)) {
                        activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putString("online_tts_voice_id", (String) voiceEntry.id).apply();
                        break;
                    }
                }
                btnTtsVoice.setText("在线播报音色：".concat((String) item.label));
                // The current speech is cancelled first so the sample does not overlap earlier
                // playback.
                OnlineTts.getInstance().cancelSpeech();
                OnlineTts.getInstance().speak(activity, "新订单已推送，请查看");
                return;
            }
            case 1: {
                EditText etForumNick = (EditText) primary;
                EditText etForumSignature = (EditText) secondary;
                String nickname = etForumNick.getText().toString().trim();
                String signature = etForumSignature.getText().toString().trim();
                // Lengths are counted in code points, so a surrogate pair counts as one character.
                // Limits are 32 for the nickname and 200 for the signature, and an empty nickname
                // passes.
                if (nickname.codePointCount(0, nickname.length()) <= 32 && signature.codePointCount(0, signature.length()) <= 200) {
                    activity.backgroundExecutor.execute(new ForumActionTask(activity, nickname, signature, 1));
                    return;
                }
                Toast.makeText(activity, "昵称最多 32 字，签名最多 200 字", Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                EditText etComment = (EditText) primary;
                String postId = (String) secondary;
                String content = etComment.getText().toString().trim();
                if (content.isEmpty()) {
                    Toast.makeText(activity, "评论内容不能为空", Toast.LENGTH_LONG).show();
                } else {
                    // The comment text and the post id are sent to backgroundExecutor as a
                    // ForumActionTask of kind 2.
                    activity.backgroundExecutor.execute(new ForumActionTask(activity, content, postId, 2));
                }
                return;
            }
        }
    }
}
