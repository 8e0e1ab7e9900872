// Stand-in for eSpeak-NG's Android class com.reecedunn.espeak.Voice (see SpeechSynthesis): one voice
// of the extracted data as espeak-ng lists it. Only the members the app reads.
package com.reecedunn.espeak;

import java.util.Locale;

public class Voice {
    public final String name;
    public final String identifier;
    public final Locale locale;

    public Voice(String name, String identifier, Locale locale) {
        this.name = name;
        this.identifier = identifier;
        this.locale = locale;
    }
}
