package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elveren.alert.MainActivity;

public final class RadiusClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int radiusKm;

    public RadiusClickListener(MainActivity activity, int radiusKm) {
        this.activity = activity;
        this.radiusKm = radiusKm;
    }

    @Override
    public final void onClick(View view) {
        // Persist the chosen radius and let the dispatch controller pick it up.
        // apply() updates the in-memory values at once, before the disk write finishes.
        activity.getSharedPreferences("elveren_preferences", Context.MODE_PRIVATE).edit()
            .putInt("load_radius_km", radiusKm)
            .apply();
        activity.updateRadiusSelection();
        Toast.makeText(activity, "接单半径已设置为 " + radiusKm + " 公里",
                Toast.LENGTH_SHORT).show();
        DispatchController loadHall = activity.loadHall;
        if (loadHall != null) {
            // A missing or non-positive stored radius falls back to 30 km.
            int newRadius = 30;
            int stored = loadHall.prefs.getInt("load_radius_km", 30);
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
        activity.updateLocationStatus();
    }
}
