/*
 * Adapts a Kotlin Function0 to a view click listener. Each click invokes the stored action once,
 * whatever the two int fields hold and whichever view was clicked.
 */
package unnamed;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * A click listener that runs a Function0. The two ints are the minifier's lambda selectors
 * (callers pass 10,1 and 3,1); every selector runs the action.
 */
public final class ClickHandler implements View.OnClickListener {
    public final Function0 action;
    public final int variant;
    public final int group;

    public ClickHandler(Function0 action, int variant, int group) {
        this.action = action;
        this.variant = variant;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        // The action's return value is discarded.
        action.invoke();
    }
}
