package unnamed;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

public final class RadiusClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int radiusKm;

    public RadiusClickListener(MainActivity mainActivity, int i) {
        activity = mainActivity;
        radiusKm = i;
    }

    @Override
    public final void onClick(View view) {
        // Persist the chosen radius and let the dispatch controller pick it up.
        final MainActivity mainActivity = activity;
        int radius = radiusKm;
        // apply() updates the in-memory values at once, before the disk write finishes.
        mainActivity.getSharedPreferences("elveren_preferences", 0).edit()
            .putInt("load_radius_km", radius)
            .apply();
        mainActivity.updateRadiusSelection();
        Toast.makeText(mainActivity, "接单半径已设置为 " + radius + " 公里",
                Toast.LENGTH_SHORT).show();
        DispatchController loadHall = mainActivity.loadHall;
        if (loadHall != null) {
            SharedPreferences preferences = loadHall.prefs;
            // A missing or non-positive stored radius falls back to 30 km.
            int newRadius = 30;
            int stored = preferences.getInt("load_radius_km", 30);
            if (stored > 0) {
                newRadius = stored;
            }
            loadHall.loadClaimedCache();
            // Only a real change sends the new radius, and the list is refreshed only when the
            // controller has started.
            if (newRadius != loadHall.radiusKm) {
                loadHall.radiusKm = newRadius;
                loadHall.sendLocation();
                if (loadHall.active) {
                    loadHall.refreshOrders();
                }
            }
        }
        mainActivity.updateLocationStatus();
    }
}
