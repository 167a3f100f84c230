/*
 * Runs a connection session as a foreground intent service. onCreate posts the ongoing
 * notification, creating a channel on Android 8 and later. onHandleIntent runs on the service's
 * worker thread and calls enet_client through the SoundWire object held in soundWire, which must
 * be assigned before an intent arrives; while it is null, the request is only recorded in
 * SoundWire.startPending. Once enet_client returns, the method releases audio, the effect session
 * and wake locks. It then posts either a reconnect or a button reset to the UI, plus a callback
 * check.
 */
package com.draravio.SoundWire;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class SoundWireService extends IntentService {

	public SoundWireService () {
		super("SoundWireService");
	}

	/* Inherited service methods */

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<SoundWireService>(this);
	}

	SoundWire soundWire = null;

	@TargetApi(Build.VERSION_CODES.O)
	private synchronized String ensureNotificationChannel() {
		NotificationManager notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) return "";
		// The id of the channel is the package name (always same).
		String id = getPackageName();
		NotificationChannel channel =
				new NotificationChannel(id, "Audio Service", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
		Log.d("SoundWireService", "Created notification channel " + id);
		return id;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		
		String channel_id = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // Android 8 or more advanced
			channel_id = ensureNotificationChannel();

		Intent notificationIntent = new Intent(getApplicationContext(), SoundWire.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
	    
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id);

        builder.setContentIntent(contentIntent);
	    // Set notification information:
        builder.setSmallIcon(R.drawable.icon_status)
	    .setTicker(getText(R.string.notification_ticker_text)).setWhen(System.currentTimeMillis()).setOngoing(true).setContentTitle(getText(R.string.notification_title))
	    .setContentText(getText(R.string.notification_message));

		builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
	    
	    // The service moves to the foreground under notification id 1, and stopForeground(true) in
	    // onDestroy removes that notification.
	    startForeground(1, builder.build());
	}

	@Override
	public void onDestroy () {

		stopForeground (true);
		super.onDestroy();
	}

	@Override
	public
	boolean onUnbind (Intent intent) {
		
		return false;
	}

	@Override
	protected
    void onHandleIntent (Intent intent) {

		if (soundWire == null) {
			SoundWire.startPending = true;
			return;
		}

        Thread.currentThread ().setPriority (Thread.MAX_PRIORITY);
        android.os.Process.setThreadPriority (android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        boolean wakeLockEnabled = soundWire.wakeLockEnabled;
        boolean wakeLockSDMode = soundWire.sdWakeLockEnabled;
        
        if (wakeLockEnabled) {
	        if (wakeLockSDMode)
	        	soundWire.screenDimWakeLock.acquire();
	        else
	        	soundWire.partialWakeLock.acquire();
	        // If the Wi-Fi lock cannot be taken, the error is ignored and the connection still
	        // goes ahead.
	        try { soundWire.wl.acquire(); } catch (Exception e) { }
        }        

// Connect
        
        String hostS = 
        	soundWire.prefs.getString("do_server","");
        
        String devS = soundWire.serverField.getText ().toString ();
        int devPort = soundWire.port;
        
        // An optional port follows the last ':' or ','
        int i = devS.lastIndexOf (':');
        if (i < 0) i = devS.lastIndexOf (',');
        if (i >= 0) try {
        	int portS = Integer.parseInt (devS.substring (i + 1).trim ());
        	if (portS >= 0 && portS <= 65535) {
        		devPort = portS;
        		devS = devS.substring (0, i);
        	}
        } catch (Exception e) { }

        SharedPreferences.Editor editor = soundWire.prefs.edit();
        
        // The auto-locate label means an empty server name is sent. The flag is set only if the
        // saved server text is empty or differs from do_server, and otherwise left unchanged; any
        // typed server clears it.
        if (devS.equals (soundWire.autoLocateText)) {
        	
        	devS = "";
        	
            if (soundWire.savedServerText.equals ("") || ! soundWire.savedServerText.equals (hostS))
            	editor.putBoolean ("do_lastconnectautolocate", true);
        	
        } else
        	editor.putBoolean("do_lastconnectautolocate", false);

        editor.commit ();

        String devServer = devS.trim();

        // A sample rate of 0 is passed unless native audio is both enabled and loaded.
        int currentSampleRate = soundWire.nativeAudioInUse && SoundWire.nativeLoaded ? SoundWire.optimalSampleRate : 0;

        soundWire.lastError = 
    			soundWire.enet_client (soundWire.at, soundWire.bufferSizeBytes, soundWire.playbackHeadPosition, 
    					soundWire.nameView.getText ().toString (), devServer, devPort, soundWire.reliable, soundWire.latencySteer,
    					soundWire.compression ? soundWire.bitRate : 0, currentSampleRate);

        // Any nonzero result counts as failure, and the refresh button is re-enabled on the UI
        // thread.
        if (soundWire.lastError != 0) // Could not connect to server
        	soundWire.connectButton.post (new Runnable () { @Override public void run () {

        		soundWire.connectButton.setEnabled (true);
}});
        
        // The AudioTrack is torn down only on the Java audio path, and pause and flush come before
        // release.
        if (!SoundWire.nativeAudioInUse) {
            if (soundWire.at != null) {
				soundWire.at.pause();
				soundWire.at.flush();
				soundWire.at.release();
				soundWire.at = null;
            }
		}
        
        if (SoundWire.equalizerAvailable && ! soundWire.effectSessionOpenPending && soundWire.audioSessionId != 0) {
			Intent i1 = new Intent(android.media.audiofx.AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
			i1.putExtra(android.media.audiofx.AudioEffect.EXTRA_AUDIO_SESSION, soundWire.audioSessionId);
			i1.putExtra(android.media.audiofx.AudioEffect.EXTRA_PACKAGE_NAME, soundWire.getPackageName());
			soundWire.sendBroadcast(i1);
        }
        
        soundWire.audioSessionId = 0;
		soundWire.effectSessionOpenPending = false;

        // The disconnect sound plays only if sounds are enabled, no quit was requested and a
        // connection had been made; any earlier MediaPlayer is released first.
        if (!soundWire.disableSounds && !SoundWire.quitAudioThread && SoundWire.connectedOnce) {
        
	        if (soundWire.mp != null) soundWire.mp.release();
	        soundWire.mp =
	        		MediaPlayer.create (soundWire, R.raw.soundwire_disconnect_filt);

	        if (soundWire.mp != null) {
	        	soundWire.mp.setWakeMode(soundWire, android.os.PowerManager.PARTIAL_WAKE_LOCK);
	            soundWire.mp.start ();
	        }
        }
        
        // Wake locks are released 2500 ms later on the UI thread, which keeps the device awake
        // while the disconnect sound plays.
        if (wakeLockEnabled) {
	        if (wakeLockSDMode)
	        	soundWire.connectButton.postDelayed (new ReleaseScreenDimRunnable (soundWire), 2500);
	        else
	        	soundWire.connectButton.postDelayed (new ReleasePartialRunnable (soundWire), 2500);
        }        
        
        // Errors 15 and 21 always allow a reconnect, and they do not increase reconnectAttempts.
        boolean retry = soundWire.lastError == 15 || soundWire.lastError == 21;
        
	    // Example: with connectedOnce true and reconnectAttempts 10, one more attempt is scheduled
	    // and reconnectAttempts rises to 11. After that only a retryable error reconnects;
	    // otherwise the else branch resets reconnectAttempts to 0.
	    if ((soundWire.autoReconnect && !SoundWire.quitAudioThread || soundWire.connectState != 0) &&
	    	(SoundWire.connectedOnce && SoundWire.reconnectAttempts <= 10 || retry)) {
        	if (soundWire.connectState != 0) SoundWire.quitAudioThread = false;        		
        	if (!retry) SoundWire.reconnectAttempts ++;
        	soundWire.connectButton.postDelayed (new ReconnectRunnable (soundWire), 2000);
        } else {
        	SoundWire.reconnectAttempts = 0;
        	soundWire.connectButton.postDelayed (new ResetConnectRunnable (soundWire), 200);
        }
        
        // These flags are cleared only after the decision above, which reads connectedOnce.
        SoundWire.connected = false;
        SoundWire.connectedOnce = false;
        soundWire.connectButton.postDelayed (new ShowLastErrorRunnable (soundWire), 200);
    }
}
