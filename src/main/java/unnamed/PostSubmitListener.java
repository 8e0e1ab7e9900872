/*
 * Dialog button handler that submits a forum post. It trims the title and body fields. If both are
 * non-empty, it queues a ForumPostTask on the activity's background executor with the chosen
 * category index. Otherwise it shows a long toast instead. The image label is handed to the task
 * unchanged.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

import java.util.ArrayList;

public final class PostSubmitListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final EditText titleField;
    public final EditText bodyField;
    public final Spinner categorySpinner;
    public final ArrayList categoryIds;
    public final TextView imageLabel;

    public PostSubmitListener(MainActivity activity, EditText titleField, EditText bodyField, Spinner categorySpinner, ArrayList categoryIds, TextView imageLabel) {
        this.activity = activity;
        this.titleField = titleField;
        this.bodyField = bodyField;
        this.categorySpinner = categorySpinner;
        this.categoryIds = categoryIds;
        this.imageLabel = imageLabel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String title = titleField.getText().toString().trim();
        String body = bodyField.getText().toString().trim();
        if (!title.isEmpty() && !body.isEmpty()) {
            // getSelectedItemPosition returns -1 when nothing is selected, and max turns that into
            // 0, the first category.
            int category = Math.max(0, categorySpinner.getSelectedItemPosition());
            activity.backgroundExecutor.execute(new ForumPostTask(activity, title, body, categoryIds, category, imageLabel));
            return;
        }
        Toast.makeText(activity, "\u8bf7\u586b\u5199\u6807\u9898\u548c\u6b63\u6587", Toast.LENGTH_LONG).show();
    }
}
