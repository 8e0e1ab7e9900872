/*
 * One click listener serves three dialogs, chosen by mode. In modes 0 and 1, an id and a value go
 * to an AdminAction, which is run through AdminActivity.loadInBackground. Mode 2 checks two typed
 * times before saving them and refreshing MainActivity. The three untyped fields let both
 * constructors share storage, and each branch casts them back, so the mode must match the
 * constructor and the kinds of value it stored.
 */
package unnamed;

import kotlin.text.StringsKt;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.elveren.alert.AdminActivity;
import com.elveren.alert.MainActivity;

import java.time.LocalTime;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {

	public final int mode;
	public final Object firstValue;
	public final KeyEvent.Callback secondValue;
	public final Object holder;

	public final void onClick(DialogInterface dialogInterface, int which) {
		switch (this.mode) {
			// Mode 0 passes the EditText itself to AdminAction, not its text, with 0 and 1 as the
			// last two arguments.
			case 0: {
				AdminActivity adminActivity = (AdminActivity) this.secondValue;
				String id = (String) this.holder;
				EditText reason = (EditText) this.firstValue;
				adminActivity.loadInBackground(new AdminAction(adminActivity, id, reason, 0, 1));
				return;
			}
			case 1: {
				AdminActivity adminActivity = (AdminActivity) this.secondValue;
				String id = (String) this.holder;
				// Mode 1 expects a String value and passes 1 and 1 as the last two arguments.
				String status = (String) this.firstValue;
				adminActivity.loadInBackground(new AdminAction(adminActivity, id, status, 1, 1));
				return;
			}
			default: {
				EditText start = (EditText) this.firstValue;
				EditText end = (EditText) this.secondValue;
				MainActivity mainActivity = (MainActivity) this.holder;
				// Both inputs are trimmed before parsing and saving, so " 22:00 " is checked and
				// stored as "22:00".
				String startText = StringsKt.trim((CharSequence) start.getText().toString()).toString();
				String endText = StringsKt.trim((CharSequence) end.getText().toString()).toString();
				Object parsed;
				try {
					// The parsed start time is discarded. Parsing it only makes a bad start value
					// throw, while the end result decides the branch.
					LocalTime.parse(startText);
					parsed = LocalTime.parse(endText);
				} catch (Throwable e) {
					// A parse failure from either field becomes a Failure, so only the toast
					// path runs.
					parsed = new Failure(e);
				}
				if (parsed instanceof Failure) {
					Toast.makeText(mainActivity, "时间格式应为 HH:mm，例如 22:00", Toast.LENGTH_LONG).show();
				} else {
					// The trimmed strings are saved, not the parsed times. apply() writes
					// asynchronously, and refreshMembership runs right after.
					mainActivity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit().putString("quiet_start", startText).putString("quiet_end", endText).apply();
					mainActivity.refreshMembership();
				}
				return;
			}
		}
	}

	/**
	 * Used for modes 0 and 1. The value must be an EditText for mode 0 and a String for mode 1 to
	 * match the casts in onClick.
	 */
	public DialogConfirmListener(AdminActivity activity, String id, Object value, int mode) {
		this.mode = mode;
		this.secondValue = activity;
		this.holder = id;
		this.firstValue = value;
	}

	/**
	 * Always sets mode 2, which onClick handles in its default branch.
	 */
	public DialogConfirmListener(EditText startInput, EditText endInput, MainActivity activity) {
		this.mode = 2;
		this.firstValue = startInput;
		this.secondValue = endInput;
		this.holder = activity;
	}
}
