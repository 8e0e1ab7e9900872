// Stand-in for eSpeak-NG's Android class com.reecedunn.espeak.CheckVoiceData (see SpeechSynthesis):
// where the app's voice data is extracted. Only the member the app calls.
package com.reecedunn.espeak;

import android.content.Context;
import java.io.File;

public class CheckVoiceData {
    public static File getDataPath(Context context) {
        return new File(context.getDir("voices", Context.MODE_PRIVATE), "espeak-ng-data");
    }
}
