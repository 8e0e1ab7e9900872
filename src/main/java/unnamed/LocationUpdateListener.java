package unnamed;

import android.location.Location;
import android.location.LocationListener;

/** Hands location fixes to the load hall. */
public final class LocationUpdateListener implements LocationListener {
    public final DispatchController controller;

    public LocationUpdateListener(DispatchController controller) {
        this.controller = controller;
    }

    @Override
    public final void onLocationChanged(Location location) {
        controller.onLocationChanged(location);
    }
}
