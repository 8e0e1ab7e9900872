package unnamed;

import com.elveren.alert.R;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public final class Styleables {
    /**
     * RecyclerView's layout attributes (res/values/attrs.xml): orientation at index 0,
     * reverseLayout at 9, spanCount at 10 and stackFromEnd at 11.
     */
    public static final int[] LAYOUT_OPTIONS = R.styleable.RecyclerView;
}
