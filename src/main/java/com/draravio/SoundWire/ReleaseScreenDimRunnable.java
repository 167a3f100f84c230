/*
 * Releases the activity's WiFi lock, ignoring any failure, then one hold on the reference-counted
 * screen-dim wake lock created in onCreate.
 */
package com.draravio.SoundWire;

/** Runnable that releases the WiFi lock and the screen-dim wake lock. */
final class ReleaseScreenDimRunnable implements Runnable {
    ReleaseScreenDimRunnable(SoundWire activity) {
        this.activity = activity;
    }
    
    public final void run() {
        try {
            activity.wl.release();
        }
        catch(Exception ex) { }
        activity.screenDimWakeLock.release();
    }
    
    private final SoundWire activity;
}
