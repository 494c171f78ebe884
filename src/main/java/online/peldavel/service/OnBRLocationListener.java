/*
 * Adapter that forwards location events to an OnNewLocation, adding the id tag it was built with
 * so the receiver can tell two listeners apart. Fixes and provider-off events are forwarded;
 * status changes and provider-on events are only logged.
 */
package online.peldavel.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class OnBRLocationListener implements LocationListener {

    private OnNewLocation listener;
    String id;

    public OnBRLocationListener(OnNewLocation listener, String id) {
        this.listener = listener;
        this.id = id;
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onNewLocation(location, id);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("onbr_gps_service", "Provider: " + provider + ", Status: " + String.valueOf(status));
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e("onbr_gps_service", "Provider: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e("onbr_gps_service", "Provider: " + provider);
        // The receiver decides what to do; OnBRService reacts only for the GPS listener while GPS
        // is off.
        listener.onDownGPS(provider, id);
    }
}
