package online.peldavel.service;

import android.location.Location;

/**
 * Receives fixes and provider-off events; fid is the listener's tag, "A" or "B" in OnBRService.
 */
public interface OnNewLocation {
    void onNewLocation(Location location, String fid);
    void onDownGPS(String provider, String fid);
}
