// Stand-in for eSpeak-NG's Android class com.reecedunn.espeak.VoiceVariant (see SpeechSynthesis):
// "male" and "female" choose the voice's gender, any other name an espeak-ng variant file.
package com.reecedunn.espeak;

public class VoiceVariant {
    public final String variant;
    public final String gender;

    private VoiceVariant(String variant, String gender) {
        this.variant = variant;
        this.gender = gender;
    }

    public static VoiceVariant parseVoiceVariant(String value) {
        if (value.equals("male") || value.equals("female")) return new VoiceVariant(null, value);
        return new VoiceVariant(value, null);
    }

    /** The espeak-ng voice suffix: espeak-ng's voices are male unless a variant says otherwise. */
    String suffix() {
        if (variant != null) return "+" + variant;
        return "female".equals(gender) ? "+f3" : "";
    }
}
