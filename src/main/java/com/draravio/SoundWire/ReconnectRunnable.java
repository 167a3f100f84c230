/*
 * Finishes a disconnect started by requestDisconnect: a connectState of 2 becomes the autoLocate
 * flag and the state is cleared. Connect then runs again, unless quitting, in which case the UI
 * resets.
 */
package com.draravio.SoundWire;

/** Runnable that reconnects after a disconnect, or resets the connect UI when quitting. */
final class ReconnectRunnable implements Runnable {
    ReconnectRunnable(SoundWire activity) {
        this.activity = activity;
    }
    
    public final void run() {
        boolean autoLocate = activity.connectState == 2;
        activity.connectState = 0;
        if(!SoundWire.quitAudioThread) {
            activity.bufPosView.setText(" ");
            SoundWire.connect(activity, autoLocate);
        }
        else {
            activity.resetConnectUi();
            SoundWire.audioRunning = false;
        } 
    }
    
    private final SoundWire activity;
}
