/*
 * Sets the device manufacturer and brand fields through reflection, builds TutorialActivity, and
 * checks that its title and spinner position match those fields; it then selects spinner position
 * 4 and checks that the title follows.
 */
package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void picksTheGuideOfTheDeviceBrandAndFollowsTheSpinner() {
        // Set before the activity is built, so its creation sees these values.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Redmi");
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        assertEquals("小米 / 红米设置方法", activity.titleView.getText().toString());
        assertEquals(1, activity.brandSpinner.getSelectedItemPosition());

        activity.brandSpinner.setSelection(4);
        // The spinner's selection callback arrives through the main looper, so the looper is
        // drained before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("三星设置方法", activity.titleView.getText().toString());
    }
}
