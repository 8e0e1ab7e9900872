/*
 * Holds the four values of one selectable voice as a read-only record; every field is set once in
 * the constructor and read directly, never changed later.
 */
package unnamed;

/**
 * One entry of the online voice list (OnlineTts.VOICES): the voice id saved as
 * online_tts_voice_id, the label shown in the voice dialog, the provider ("baidu" or "service") and
 * the Baidu speaker code sent as "per".
 */
public final class ChoiceItem {
    /**
     * Fields are declared as Object although the constructor only accepts Strings.
     */
    public final Object id;
    public final Object label;
    public final Object provider;
    public final Object speaker;

    public ChoiceItem(String id, String label, String provider, String speaker) {
        this.id = id;
        this.label = label;
        this.provider = provider;
        this.speaker = speaker;
    }
}
