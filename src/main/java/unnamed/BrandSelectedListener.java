package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.elveren.alert.TutorialActivity;

/** Shows the guide of the brand picked in the tutorial's spinner (the plain brand, not the label). */
public final class BrandSelectedListener implements AdapterView.OnItemSelectedListener {
    public final TutorialActivity activity;

    public BrandSelectedListener(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.showGuide((String) activity.brands.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // The spinner always holds a brand; the guide on screen stays.
    }
}
