/*
 * Maps a numeric index to the string at that position in a JSONArray, for use as a Kotlin
 * one-argument function.
 */
package unnamed;

import org.json.JSONArray;

public final class JsonArrayElementFunction extends AbstractResult implements kotlin.jvm.functions.Function1 {
    public final JSONArray elements;

    public JsonArrayElementFunction(JSONArray elements) {
        super(1);
        this.elements = elements;
    }

    @Override
    public final Object invoke(Object arg) {
        int index = ((Number) arg).intValue();
        // optString returns an empty string for an index outside the array rather than throwing.
        return elements.optString(index);
    }
}
