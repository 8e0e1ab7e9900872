/*
 * Dismisses the current overlay banner through DialogHelper when clicked, whatever kind value it
 * was built with.
 */
package unnamed;

import android.view.View;

/** Click listener that dismisses the overlay banner. */
public final class DismissClickListener implements View.OnClickListener {
    public final int kind;
    public DismissClickListener(int kind) { this.kind = kind; }
    @Override public final void onClick(View v) {
        switch (kind) { case 0: DialogHelper.dismiss(); break; default: DialogHelper.dismiss(); break; }
    }
}
