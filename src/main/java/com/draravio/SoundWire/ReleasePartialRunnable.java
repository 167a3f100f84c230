/*
 * Releases the activity's WiFi lock, ignoring any failure, then one hold on the reference-counted
 * partial wake lock created in onCreate.
 */
package com.draravio.SoundWire;

/** Runnable that releases the WiFi lock and the partial wake lock. */
final class ReleasePartialRunnable implements Runnable {
    ReleasePartialRunnable(SoundWire activity) {
        this.activity = activity;
    }
    
    public final void run() {
        try {
            activity.wl.release();
        }
        catch(Exception ex) { }
        activity.partialWakeLock.release();
    }
    
    private final SoundWire activity;
}
