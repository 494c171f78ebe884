package online.peldavel.service;

import android.location.Location;

/**
 * Receives fixes and provider-off events; id is the listener's tag, "A" or "B" in OnBRService.
 */
public interface OnNewLocation {
    void onNewLocation(Location location, String id);
    void onDownGPS(String provider, String id);
}
