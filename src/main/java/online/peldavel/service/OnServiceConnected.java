/*
 * Callbacks for receiving the bound OnBRService instance and for losing it.
 */
package online.peldavel.service;

public interface OnServiceConnected {
    void onServiceConnected(OnBRService service);
    void onServiceDisconnected();
}
