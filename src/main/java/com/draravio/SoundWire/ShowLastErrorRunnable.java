/*
 * Shows the activity's lastError code through showError when run, so the error can be posted to
 * the UI thread.
 */
package com.draravio.SoundWire;

/** Runnable that shows the activity's last error. */
final class ShowLastErrorRunnable implements Runnable {
    ShowLastErrorRunnable(SoundWire activity) {
        this.activity = activity;
    }
    
    public final void run() {
        activity.showError(activity.lastError);
    }
    
    private final SoundWire activity;
}
