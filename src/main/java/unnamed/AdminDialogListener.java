/*
 * Dialog button listener that hands the admin activity, the key and both EditText views to a
 * MembershipUpdateTask, which the activity's loadInBackground runs. The views are passed rather
 * than their text, so the task reads whatever they hold when it reads them.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.elveren.alert.AdminActivity;

public final class AdminDialogListener implements DialogInterface.OnClickListener {

    public final AdminActivity activity;
    public final String key;
    public final EditText nameInput;
    public final EditText valueInput;

    public AdminDialogListener(AdminActivity activity, String key, EditText nameInput, EditText valueInput) {
        this.activity = activity;
        this.key = key;
        this.nameInput = nameInput;
        this.valueInput = valueInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any button this listener is attached to starts the
        // same update.
        activity.loadInBackground(new MembershipUpdateTask(activity, key, nameInput, valueInput));
    }
}
