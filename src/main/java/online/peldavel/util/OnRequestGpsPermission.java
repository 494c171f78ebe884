/*
 * Callback for an object that can be asked to request GPS permission.
 */
package online.peldavel.util;

public interface OnRequestGpsPermission {
    void onRequestGpsPermission();
}
