/*
 * Shows the disconnected state, a dim connect button and the notification without the connected
 * suffix, as setConnectButtonImage does for states other than 1.
 */
package com.draravio.SoundWire;

/** Runnable that dims the connect button and shows the disconnected notification. */
final class DimButtonRunnable implements Runnable {
    DimButtonRunnable(SoundWire activity) {
        this.activity = activity;
    }
    
    public final void run() {
        activity.connectButton.setImageResource(R.drawable.button_dim);
        activity.showNotification(false);
    }
    
    private final SoundWire activity;
}
