/*
 * Forwards each checked-state change of the switch straight to DispatchController.onListenToggled
 * with the new state. The button argument itself is not consulted.
 */
package unnamed;

import android.widget.CompoundButton;

/** The load hall's "听单" switch. */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DispatchController controller;
    public final int kind;

    public ToggleListener(DispatchController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        controller.onListenToggled(isChecked);
    }
}
