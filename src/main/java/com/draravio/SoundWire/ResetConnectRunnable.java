/*
 * Restores the connect UI and clears audioRunning, so the disconnect menu item is disabled the
 * next time the menu is prepared.
 */
package com.draravio.SoundWire;

/** Runnable that resets the connect UI and marks audio as stopped. */
final class ResetConnectRunnable implements Runnable {
    ResetConnectRunnable(SoundWire activity) {
        this.activity = activity;
    }
    
    public final void run() {
        activity.resetConnectUi();
        SoundWire.audioRunning = false;
    }
    
    private final SoundWire activity;
}
