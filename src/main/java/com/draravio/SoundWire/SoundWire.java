/*
 * Runs the main screen of a network audio client. It turns stored preferences into playback
 * settings, manages the server field and its recent-server list, and prepares audio output before
 * starting SoundWireService to run the stream. connect is the hub: it checks the license and
 * service binding, warns about WiFi, picks native or AudioTrack output, primes the track and
 * starts the service. Static flags such as connected, audioRunning, quitAudioThread and
 * startPending are shared across instances and read by the small Runnable classes in this package,
 * which post UI changes back here. onCreate must load every setting through
 * onSharedPreferenceChanged with a null key before it registers itself as the listener. After
 * that, changes to stream settings restart playback through requestDisconnect.
 */
package com.draravio.SoundWire;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.a.a.a_2;
import com.google.android.a.a.d;
import com.google.android.a.a.k;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class SoundWire extends android.support.v7.app.AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Set during the initial preference load when do_name has never been stored, which marks a
     * first run; the delayed task in onCreate then shows the setup popup under the connect button.
     */
    private boolean showSetupPopup = false;
    /**
     * Read by ShowLastErrorRunnable, which passes it to showError.
     */
    int lastError = 0;
    /**
     * Follows onResume and onPause; while false, showError queues codes in pendingErrorCode
     * instead of showing a toast.
     */
    private boolean activityVisible = true;
    /**
     * Static copy of the do_promode setting; it decides whether the buffer size comes from the
     * millisecond setting, whether latencySteer is honored and whether the buffer latency display
     * is shown.
     */
    static boolean proMode = false;
    /**
     * 0 when no disconnect is pending, 1 for a plain disconnect followed by a reconnect, 2 when
     * the reconnect should take the auto-locate path; ReconnectRunnable reads it and sets it back
     * to 0.
     */
    int connectState = 0;
    SharedPreferences prefs = null;
    boolean reliable = true;
    /**
     * bufferSizeBytes is the size connect uses for the output buffer. bufferSizeBytesFromMs holds
     * the byte count derived from do_buffersize_ms, and in pro mode connect copies it into
     * bufferSizeBytes.
     */
    int bufferSizeBytes = 0;
    int bufferSizeBytesFromMs = 0;
    /**
     * Only honored in pro mode; connect forces it back to 1 otherwise.
     */
    int latencySteer = 1;
    boolean compression = false;
    int bitRate = 2;
    private boolean serverFullText = false;
    private boolean connectOnStart = false;
    boolean autoReconnect = false;
    /**
     * When true, a stream setting changed during playback calls requestDisconnect so the stream
     * restarts with the new value; when false the user only gets a toast asking to reconnect.
     */
    private boolean autoReconnectOnSettingsChange = true;
    boolean disableSounds = false;
    boolean disableFastPath = false;
    boolean wakeLockEnabled = true;
    boolean sdWakeLockEnabled = false;
    private boolean muteOnCalls = true;
    /**
     * Validated to 0..65535 in onSharedPreferenceChanged, with 59010 as the default.
     */
    int port = 0;
    private AudioManager am = null;
    AudioTrack at = null;
    MediaPlayer mp = null;
    private TelephonyManager tm = null;
    /**
     * Set by connect: for an AudioTrack it starts at the track's head plus the frames of
     * pre-filled silence, and for native audio it starts negative by the native buffer size.
     */
    int playbackHeadPosition = 0;
    /**
     * audioSessionId is the session that effect broadcasts and the equalizer panel target, with 0
     * meaning unknown; preliminarySessionId is the probe id taken before native audio starts,
     * which determineAudioSessionId uses to bracket the native session.
     */
    int audioSessionId = 0;
    int preliminarySessionId = 0;
    /**
     * Set by connect when an AudioTrack session can be handed to the equalizer;
     * setConnectButtonImage(1) sends the open-session broadcast once and clears it.
     */
    boolean effectSessionOpenPending = false;
    boolean serviceBound = false;
    PowerManager pm = null;
    PowerManager.WakeLock partialWakeLock = null;
    PowerManager.WakeLock screenDimWakeLock = null;
    WifiManager wm = null;
    WifiManager.WifiLock wl = null;
    ImageButton connectButton = null;
    EditText serverField = null;
    private ImageButton serverListButton = null;
    private Spinner serverListSpinner = null;
    TextView nameView = null;
    TextView bufPosView = null;
    private Toast statusToast = null;
    private AdView adView = null;
    /**
     * autoLocateText is the placeholder shown in grey when no server is typed; savedServerText
     * keeps what the user had typed while the placeholder covers it.
     */
    String autoLocateText = "";
    String savedServerText = "";
    
    // Buffer sizes are bytes of 16-bit stereo audio at 44.1 kHz; 0.005668934240362812 ms per byte (1000 / 176400)
    private static int readBufferSize(SharedPreferences prefs) {
        // For the default 743 ms: 743 / 0.005668934240362812 rounds to 131065 bytes, then (131065
        // + 4) / 8 * 8 rounds to the nearest multiple of 8, giving 131064. A non-numeric stored
        // string makes parseInt throw to the caller.
        int retval = proMode ? ((int)Math.round(Integer.parseInt(prefs.getString("do_buffersize_ms", "743")) / 0.005668934240362812) + 4) / 8 * 8 : 
            Integer.parseInt(prefs.getString("do_buffersize", "131072"));
        return(retval); 
    }
    
    /**
     * Refreshes only the field that the current mode feeds: pro mode updates
     * bufferSizeBytesFromMs, which connect later copies into bufferSizeBytes, and normal mode
     * updates bufferSizeBytes directly.
     */
    private void updateBufferSize(SharedPreferences prefs) {
        if(proMode)
            this.bufferSizeBytesFromMs = SoundWire.readBufferSize(prefs);
        else
            this.bufferSizeBytes = SoundWire.readBufferSize(prefs);
    }
    
    /**
     * Starts a disconnect by raising quitAudioThread. connectState records whether
     * ReconnectRunnable should reconnect through the auto-locate path (2) or normally (1). It is
     * called from connect on a second press and after a stream setting changes during playback.
     */
    private void requestDisconnect(boolean autoLocate) {
        if(connectState != 0) {
            try {
                Thread.sleep(2000);  // Wait for any pending disconnect to finish
            }
            catch(Exception ex) { }
        }
        
        // The button stays disabled while a fresh disconnect runs; resetConnectUi enables it
        // again.
        if(connected && connectState == 0)
            connectButton.setEnabled(false);
        
        connectState = autoLocate ? 2 : 1;
        
        quitAudioThread = true;
    }
    
    /**
     * Swaps the server field to the grey auto-locate placeholder. It first saves the trimmed typed
     * text so restoreServerText can bring it back. If the field already shows the placeholder, the
     * saved text becomes empty rather than the placeholder string.
     */
    final void resetServerField() {
        this.savedServerText = serverField.getText().toString().trim();
        if(savedServerText.equals(autoLocateText))
            savedServerText = "";
        serverField.setText(autoLocateText);
        // The color is read before the text turns grey so restoreServerText can put it back.
        savedTextColor = serverField.getCurrentTextColor();
        serverField.setTextColor(0xff888888);        
    }

    private int savedTextColor;
    
    /**
     * A plain press connects with whatever is in the server field. A long press passes autoLocate
     * true, which makes connect replace the field with the auto-locate placeholder, so that
     * connection ignores the typed server.
     */
    View.OnClickListener connectClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            connect(SoundWire.this, false);
        }
    };

    View.OnLongClickListener connectLongClickListener = new View.OnLongClickListener() {
        public final boolean onLongClick(View v) {
            connect(SoundWire.this, true);
            return true;
        } 
    };

    /**
     * Acts only while the field shows exactly the placeholder, so typed text is not overwritten;
     * it puts the saved text back with the cursor at its end and the original color.
     */
    private void restoreServerText() {
        if(serverField.getText().toString().equals(autoLocateText)) {
            serverField.setText(savedServerText);
            serverField.setSelection(serverField.getText().length());
            serverField.setTextColor(savedTextColor);
        }
    }
    
    /**
     * Makes the field focusable on click and then focuses it, which fires serverFocusListener and
     * swaps the placeholder back to the typed text.
     */
    View.OnClickListener serverFieldClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            ((EditText)v).setFocusable(true);
            ((EditText)v).setFocusableInTouchMode(true);
            if(!((EditText)v).isFocused())
                ((EditText)v).requestFocus();
        }
    };

    TextView.OnEditorActionListener serverEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Accepts the keyboard Done action or an Enter key-down from a hardware keyboard;
            // event is null for soft keyboard actions, so the null checks keep that path working.
            if((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                // Shift+Enter does not connect, and nothing happens while the connect button is
                // disabled, as it is from the start of a connect until the UI is reset.
                if(((event == null) || !event.isShiftPressed()) && connectButton.isEnabled())
                    connect(SoundWire.this, false);
            }
            // Returning false leaves the event unconsumed, so the default editor handling still
            // runs.
            return(false);
        }
    };
    
    View.OnFocusChangeListener serverFocusListener = new View.OnFocusChangeListener() {
        public final void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                restoreServerText();
        }
    };

    /**
     * Opens the recent-server dropdown with the entry that matches the field preselected.
     * Selecting the hidden blank entry 0 first means no stale real entry stays highlighted when
     * the field matches nothing; onItemSelected ignores entry 0.
     */
    View.OnClickListener serverListClickListener = new View.OnClickListener() {
        public final void onClick(View arg0) {
            serverListSpinner.setSelection(0);

            String currentServer = serverField.getText().toString();
            if(currentServer.length() != 0)
                for(int i = 1; i < serverListSpinner.getCount(); i ++)
                    if(currentServer.equals(serverListSpinner.getItemAtPosition(i))) {
                        serverListSpinner.setSelection(i);
                        break;
                    }
            
            serverListSpinner.performClick();
        }            
    };
    
    /**
     * A long press clears the stored recent servers: do_server plus do_server3, do_server2 and
     * do_server1, because the loop runs i = 4, 3, 2 and writes key i-1. The rebuilt list then
     * holds only the blank entry, so the list button is disabled, and warning 52 is toasted.
     */
    View.OnLongClickListener serverListLongClickListener = new View.OnLongClickListener() {
        public final boolean onLongClick(View v) {
            SharedPreferences.Editor editor = prefs.edit();
            
            editor.putString("do_server", "");
            for(int i = SERVERLISTSIZE-1; i > 1; i --)
                editor.putString("do_server" + (i-1), "");

            editor.commit();
            serverListButton.setPressed(false);
            updateServerList("");
            showError(52);
            return(true);
        }            
    };

    /**
     * The bind result gives the service a reference back to this activity; serviceBound gates
     * connect, which shows error 5 while it is false.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            ((SoundWireService)((ServiceBinder)binder).service.get()).soundWire = SoundWire.this;
            serviceBound = true;
        }
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    
    private static final int SERVERLISTSIZE = 5;  // Overall size, so Settings size + 1
    
    /**
     * Rebuilds the dropdown from the four stored servers. When newServer is non-empty, it moves
     * that server to the front and saves the list back. Entry 0 is always a blank, hidden entry.
     * Example with stored A, B, C, D and newServer C: [blank, A, B, C, D] becomes [blank, A, B,
     * D], then [blank, C, A, B, D]. With newServer E the list grows to six entries and remove(5)
     * drops D.
     */
    private void updateServerList(String newServer) {
        List<String> serverList = new ArrayList<String>();
        serverList.add("");
        serverList.add(prefs.getString("do_server", ""));
        serverList.add(prefs.getString("do_server1", ""));
        serverList.add(prefs.getString("do_server2", ""));
        serverList.add(prefs.getString("do_server3", ""));
        
        // Walks down from the last index so removing an empty entry doesn't shift entries not yet
        // checked; index 0 is skipped so the blank entry stays.
        for(int i = SERVERLISTSIZE-1; i > 0; i --) {
            if(serverList.get(i).equals("")) {
                serverList.remove(i);
            }
        }

        if(newServer.length() != 0) {
            serverList.remove(newServer);  // If exists elsewhere in list than first, remove it
            serverList.add(1, newServer);
            // When the list has fewer than six entries, remove(5) throws
            // IndexOutOfBoundsException, which is ignored; otherwise it drops the oldest server so
            // at most four are kept.
            try {
                serverList.remove(SERVERLISTSIZE);
            }
            catch(Exception ex) { }
            // Index 1 is saved as do_server and index i as do_server(i-1); missing positions are
            // written as empty strings so removed entries don't linger in preferences.
            SharedPreferences.Editor editor = prefs.edit();
            if(1 < serverList.size())
                editor.putString("do_server", serverList.get(1));
            else
                editor.putString("do_server", "");
            for(int i = 2; i < SERVERLISTSIZE; i ++) {
                if(i < serverList.size())
                    editor.putString("do_server" + (i-1), serverList.get(i));
                else
                    editor.putString("do_server" + (i-1), "");
            }
            editor.commit();
        }
        
        ArrayAdapter<String> serverListAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, serverList) {
            public final View getDropDownView(int position, View convertView, ViewGroup parent) {
                View retval;
         
                // Entry 0 is drawn as a zero-height, gone view so the blank selection is invisible
                // in the dropdown.
                if(position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    retval = tv;
                }
                else
                    retval = super.getDropDownView(position, null, parent);

                parent.setVerticalScrollBarEnabled(false);

                return(retval);
            }
        };
        serverListAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        serverListSpinner.setAdapter(serverListAdapter);

        // The list button works only when at least one stored server exists besides the blank
        // entry.
        serverListButton.setEnabled(serverList.size() > 1);        
    }
    
    public void onNothingSelected(AdapterView<?> parent) { }
    
    /**
     * Copies the picked server into the field. The field is focused before setText because gaining
     * focus runs restoreServerText, which replaces the grey placeholder and resets the text color;
     * done afterwards, the check for the placeholder would fail and the server would stay grey.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String selected = (String)parent.getSelectedItem();
        // The blank entry 0 and a null selection are ignored.
        if((selected != null) && (selected.length() != 0)) {
            serverField.setEnabled(true);
            serverField.setFocusable(true);
            serverField.setFocusableInTouchMode(true);
            if(!serverField.isFocused())
                serverField.requestFocus();
            serverField.setText(selected);
            serverField.setSelection(selected.length());
        }
    }

    /**
     * Maps a numeric code to its message string, where codes 50 and above are warnings. An
     * unlisted code such as 7 gives the unknown-error text followed by " 7".
     */
    private String errorMessage(int errorCode) {
        String msg = null;

        switch(errorCode) {
        case 0:
            msg = "No error (success)";
            break;
        
        case 1:
            msg = getResources().getString(R.string.ERR_ILLEGAL_PARM);
            break;
            
        case 2:
            msg = getResources().getString(R.string.ERR_UNKNOWN_METHOD);
            break;
            
        case 3:
            // Code 3 picks a different text when the native library is loaded but this attempt
            // used the Java AudioTrack.
            msg = nativeLoaded && !nativeAudioInUse ? getResources().getString(R.string.ERR_AUDIO_INITb) : getResources().getString(R.string.ERR_AUDIO_INIT);
            break;

        case 4:
            msg = getResources().getString(R.string.ERR_OUT_OF_MEMORY);
            break;

        case 5:
            msg = getResources().getString(R.string.ERR_SERVICE_NOT_BOUND);
            break;

        case 6:
            msg = getResources().getString(R.string.ERR_SERVICE_START);
            break;

        case 9:
            msg = getResources().getString(R.string.ERR_EMPTY_ADDRESS);
            break;
            
        case 10:
            msg = getResources().getString(R.string.ERR_ENET_INIT);
            break;
            
        case 11:
            msg = getResources().getString(R.string.ERR_ENET_SERVER_LOOKUP);
            break;
            
        case 12:
            msg = getResources().getString(R.string.ERR_ENET_HOST_CREATE);
            break;
            
        case 13:
            msg = getResources().getString(R.string.ERR_ENET_HOST_CONNECT);
            break;
            
        case 14:
            msg = getResources().getString(R.string.ERR_ENET_SERVICE);
            break;
            
        case 15:
            msg = getResources().getString(R.string.ERR_ENET_CONNECT);
            break;
            
        case 16:
            msg = getResources().getString(R.string.ERR_ENET_SERVER_BUSY);
            break;
            
        case 20:
            msg = getResources().getString(R.string.ERR_MULTI_INIT);
            break;

        case 21:
            msg = getResources().getString(R.string.ERR_MULTI_FAIL);
            break;

        case 24:
            msg = getResources().getString(R.string.ERR_DEC_CREATE_FAIL);
            break;

        case 25:
            msg = getResources().getString(R.string.ERR_NATIVE_AUDIO);
            break;

        case 30:
            msg = getResources().getString(R.string.ERR_TRIAL_TIMEOUT);
            break;

        case 31:
            msg = getResources().getString(R.string.ERR_APP_UNLICENSED);
            break;

        case 50:
            msg = getResources().getString(R.string.WARNING_WIFI_SIGNAL);
            break;

        case 51:
            msg = getResources().getString(R.string.WARNING_WIFI_DISABLE);
            break;

        case 52:
            msg = getResources().getString(R.string.WARNING_SERVERLIST_CLEAR);
            break;

        default:
            msg = getResources().getString(R.string.unknown_error_code) + " " + errorCode;
            break;
        }        
        
        return(msg);
    }

    /**
     * Code 0 does nothing. Codes 30 and 31 get a modal dialog. Every other code becomes a toast,
     * or is held in pendingErrorCode while the activity is paused so that onResume can show it.
     */
    final void showError(int errorCode) {
        if(errorCode != 0) {
            if((errorCode != 30) && (errorCode != 31)) {
                if(activityVisible) {
                    int toastLength = Toast.LENGTH_LONG;
                    if(errorCode == 51)  // Disable WiFi
                        toastLength = Toast.LENGTH_SHORT;

                    // statusToast is the one toast created in onCreate; each message reuses it.
                    statusToast.setText(errorMessage(errorCode));
                    statusToast.setDuration(toastLength);
                    statusToast.show();
                }
                else {  // Set pendingErrorCode with priority to errors vs warnings
                    // Errors (below 50) outrank warnings (50 and up): a pending warning is
                    // replaced by a new error, but a pending error is never replaced. Example:
                    // pending 50 then 13 gives 13; pending 13 then 50 or 14 keeps 13.
                    if((pendingErrorCode == 0) || ((pendingErrorCode >= 50) && (errorCode < 50)))
                        pendingErrorCode = errorCode;
                }
            }
            else {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(getResources().getString(R.string.notice));
                alertDialog.setMessage(errorMessage(errorCode));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // While the app is unlicensed, confirming the dialog exits the app;
                        // exitRequested makes onDestroy end the process.
                        if(!licensed) {
                            exitRequested = true;
                            SoundWire.this.finish();
                        }
                    }
                });
                alertDialog.show();
                
                // For code 30, compression is turned off and saved 200 ms later. The commit comes
                // back through onSharedPreferenceChanged as do_compression, which restarts
                // playback if audio is running and auto-reconnect on settings change is on.
                if(errorCode == 30)
                    connectButton.postDelayed(new Runnable() {
                        public final void run() {
                            compression = false;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("do_compression", compression);
                            editor.commit();
                        }
                    }, 200);
            }
        }
    }
    
    /**
     * Posts or replaces notification id 1, and a tap on it reopens this activity. conn picks the
     * connected icon and adds " connected" to the title. Exceptions while building or posting the
     * notification are swallowed.
     */
    public final void showNotification(boolean conn) {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if(nm != null) {
            // Android O and later need a channel id, so the package name is used there; older
            // versions get an empty string.
            String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getPackageName() : "";  // Per-package channel id
            
            Intent s = new Intent(getApplicationContext(), SoundWire.class);
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, s, PendingIntent.FLAG_UPDATE_CURRENT );
            if(intent != null) {
                try {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                    builder.setContentIntent(intent);
                    builder
                            .setSmallIcon(conn ? R.drawable.icon_status_conn : R.drawable.icon_status)
                            .setTicker(getText(R.string.notification_ticker_text))
                            .setWhen(System.currentTimeMillis())
                            .setOngoing(true)
                            .setContentTitle(getText(R.string.notification_title) + (conn ? " connected" : ""))
                            .setContentText(getText(R.string.notification_message));
                    builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                    nm.notify(1, builder.build());
                }
                catch(Exception ex) { }
            }
        }        
    }
    
    /**
     * Allocates a throwaway 44.1 kHz stereo 16-bit streaming track only to read the session id the
     * system assigns, then releases it at once; constructor failures propagate to the catch blocks
     * in determineAudioSessionId.
     */
    private static int createTrackSessionId() {
        AudioTrack testAt = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channelOutStereo, AudioFormat.ENCODING_PCM_16BIT, 65536,
                AudioTrack.MODE_STREAM);
        int retval = testAt.getAudioSessionId();
        testAt.release();
        return(retval);
    }
    
    /**
     * Estimates the session id of native playback by probing session ids before (type 0) and after
     * (type 1) native audio starts. Type 0 must run first, and type 1 does nothing when the first
     * probe failed and left preliminarySessionId at 0.
     */
    public void determineAudioSessionId(int type) {
        switch(type) {
        case 0:
            preliminarySessionId = 0;

            if(equalizerAvailable && (audioSessionId != 0)) {
                // Close existing audio session to reset it for new determination attempt
                Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
                intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                sendBroadcast(intent);
                
                try {
                    Thread.sleep(200);
                }
                catch(Exception ex) { }
            }
            
            audioSessionId = 0;
            
            try {
                preliminarySessionId = createTrackSessionId();
                Log.d("SoundWire", "determineAudioSessionId: Before native audio init, session ID = " + preliminarySessionId);
            }
            catch(Exception ex) {
                Log.e("SoundWire", "determineAudioSessionId: Exception from currentSessionID (case 0): " + ex.getMessage());
            }
            break;

        case 1:
            if(preliminarySessionId != 0) {
                if(audioSessionId != 0)
                    Log.d("SoundWire", "determineAudioSessionId: Unexpected non-zero audioSessionId");
                else {
                    try {
                        int currentSessionId = createTrackSessionId();
                        
                        // Session ids allocated between the two probes are taken as native
                        // playback, and the middle of the gap is chosen. Example: probes 100 and
                        // 104 give min 101, max 103 and audioSessionId 102. If the ids are
                        // adjacent, the id stays 0 and no effect session is opened.
                        if(currentSessionId > preliminarySessionId + 1) {  // Take the middle of the gap between the two test session IDs
                            int minSessionId = preliminarySessionId + 1;
                            int maxSessionId = currentSessionId - 1;

                            audioSessionId = minSessionId + (maxSessionId - minSessionId) / 2;

                            Log.d("SoundWire", "determineAudioSessionId: Determined native audio session ID " + audioSessionId
                                    + " (min " + minSessionId + ", max " + maxSessionId + ")");

                            // The chosen id is announced to the equalizer only when an effect
                            // panel exists.
                            if(equalizerAvailable) {
                                Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                                intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
                                intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                                intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                                sendBroadcast(intent);
                            }
                        }
                    }
                    catch(Exception ex) {
                        Log.d("SoundWire", "determineAudioSessionId: Exception from currentSessionID (case 1): " + ex.getMessage());
                    }
                }
            }
            break;

        default:
            Log.e("SoundWire", "determineAudioSessionId: Unknown action code " + type);
            break;
        }
    }
    
    /**
     * Enables the connect button and server field again after a connect or disconnect. While not
     * connected, typed text hidden behind the placeholder is restored unless the field has focus.
     */
    public final void resetConnectUi() {
        connectButton.setEnabled(true);
        getDelegate().invalidateOptionsMenu();
        serverField.setEnabled(true);
        serverField.setFocusable(true);
        serverField.setFocusableInTouchMode(true);
        if(!connected) {
            if(!savedServerText.equals("") && !serverField.isFocused())
                restoreServerText();
        }
        bufPosView.setText(" ");
    }

    /**
     * Stop condition for the audio loop: a requested quit or a revoked license.
     */
    public boolean getQuitAudioThread() {
        return(SoundWire.quitAudioThread || !licensed);
    }
    
    /**
     * Sets up system services, wake and WiFi locks, views and listeners. It then loads all
     * settings, binds the service and starts the license check. Two delayed tasks handle the
     * first-run popup and connect-on-start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        // The title carries the version only until the delayed task below resets it to the bare
        // app name after 3 seconds.
        setTitle(getResources().getString(R.string.app_name) + " v" + getVersionName());
        
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The low-latency feature only matters when the native library loaded.
        if(nativeLoaded) {
            lowLatencyPath = getPackageManager().hasSystemFeature("android.hardware.audio.low_latency");
            Log.d("SoundWire", "Has low-latency audio path: " + lowLatencyPath);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Both properties exist from API 17. parseInt throws on a missing value, and the
                // catch then sets both to 0, which showNativeAudioToast treats as an unknown rate.
                optimalBufferFrames = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                optimalSampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            }
            catch(Exception ex) {
                optimalBufferFrames = 0;
                optimalSampleRate = 0;
            }
            Log.d("SoundWire", "Optimal native audio buffer size in frames is " + optimalBufferFrames);
            Log.d("SoundWire", "Optimal native audio sample rate is " + optimalSampleRate);
        }
        
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

        // The equalizer menu and effect broadcasts are used only when some installed activity can
        // show the effect control panel.
        if(getPackageManager().resolveActivity(intent, 0) != null)
            equalizerAvailable = true;

        autoLocateText = getResources().getString(R.string.auto_locate);

        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundWire:SoundWire");
        // Reference-counted locks need one release per acquire; ReleasePartialRunnable and
        // ReleaseScreenDimRunnable each release one hold.
        partialWakeLock.setReferenceCounted(true);
        screenDimWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SoundWire:SoundWire");
        screenDimWakeLock.setReferenceCounted(true);
        
        wm = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // wifiLockMode is resolved in the static initializer: high-performance mode when the
        // platform has it, full mode otherwise.
        wl = wm.createWifiLock(wifiLockMode, "SoundWire");
        wl.setReferenceCounted(true);

        statusToast = Toast.makeText(this, " ", Toast.LENGTH_LONG);
        
        connectButton = (ImageButton)this.findViewById(R.id.connect);
        serverField = (EditText)this.findViewById(R.id.server);
        serverListButton = (ImageButton)this.findViewById(R.id.serverList);
        serverListSpinner = (Spinner)this.findViewById(R.id.serverListSpinner);
        nameView = (TextView)this.findViewById(R.id.name);
        bufPosView = (TextView)this.findViewById(R.id.bufpos);

        connectButton.setOnClickListener(connectClickListener);
        connectButton.setOnLongClickListener(connectLongClickListener);
        serverField.setOnFocusChangeListener(serverFocusListener);
        serverField.setOnClickListener(serverFieldClickListener);
        serverField.setOnEditorActionListener(serverEditorActionListener);
        serverListButton.setOnClickListener(serverListClickListener);
        serverListButton.setOnLongClickListener(serverListLongClickListener);
        serverListSpinner.setOnItemSelectedListener(this);

        // Without a touchscreen the name view cannot take focus; showPopup uses the same check to
        // make its popup focusable.
        boolean hasTs = hasTouchscreen();
        Log.d("SoundWire", "Touchscreen is " + hasTs);
        if(!hasTs)
            nameView.setFocusable(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A null key makes onSharedPreferenceChanged load and validate every setting and write
        // defaults for missing keys, and it needs the views found above. Registering the listener
        // only afterwards keeps those default writes from calling back in.
        onSharedPreferenceChanged(prefs, null);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // The call-state listener is only registered before Android O; it mutes the native client
        // while a call is ringing or active, if muteOnCalls is set.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            tm.listen(new PhoneStateListener() { public final void onCallStateChanged(int state, String incomingNumber) {
                enet_client_mute((state != TelephonyManager.CALL_STATE_IDLE) && muteOnCalls);
            } }, PhoneStateListener.LISTEN_CALL_STATE);

        // Binding is asynchronous: serviceBound turns true only in serviceConnection, and until
        // then connect reports error 5.
        bindService(new Intent(this, SoundWireService.class), serviceConnection, BIND_AUTO_CREATE);
                
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        licenseCallback = new LicenseCallback();
        licenseChecker = new com.google.android.a.a.c(this, new k(this, new a_2(obfuscationSalt, getPackageName(), deviceId)),
                Base64LicenseKeyX1 + Base64LicenseKeyX2 + Base64LicenseKeyX3 + Base64LicenseKeyX4);
        licenseChecker.a(licenseCallback);

        // After 3 seconds the version is dropped from the title. On a first run the setup popup is
        // anchored below the connect button: x moves left by an eighth of its width and y down by
        // three quarters of its height, so a button at (400, 300) sized 160x120 gives (380, 390).
        connectButton.postDelayed(new Runnable() { public final void run() {
            String title = getResources().getString(R.string.app_name);
             
            SoundWire.this.setTitle(title);
            
            if(SoundWire.this.showSetupPopup) {
                int[] cbLocation = new int[2];
                SoundWire.this.connectButton.getLocationOnScreen(cbLocation);
                Point p = new Point(cbLocation[0] - SoundWire.this.connectButton.getMeasuredWidth()/8,
                        cbLocation[1] + SoundWire.this.connectButton.getMeasuredHeight()*3/4);
                SoundWire.showPopup(SoundWire.this, SoundWire.this, p);
            }
        } }, 3000L);
                
        // Connect-on-start waits one second after creation.
        if(connectOnStart)
            connectButton.postDelayed(new Runnable() { public final void run() {
                connect(SoundWire.this, false);
            } }, 1000L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return(true);
    }
    
    /**
     * Enables the disconnect item only while audio is running and greys its icon otherwise.
     * mutate() keeps the grey filter from changing the shared stop drawable. The equalizer item is
     * hidden when no effect panel exists.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isAudioRunning = SoundWire.audioRunning;
        MenuItem miStop = menu.findItem(R.id.menu_disconnect);

        miStop.setEnabled(isAudioRunning);
        Drawable d = getResources().getDrawable(R.drawable.stop);
        if(!isAudioRunning)
            d.mutate().setColorFilter(0xff666666, PorterDuff.Mode.MULTIPLY);
        miStop.setIcon(d);
        
        if(!equalizerAvailable)
            menu.findItem(R.id.menu_eq).setVisible(false);
        
        return true;
    }

    /**
     * Request code 106 opens the effect panel and passes the session id only when it is known.
     * Code 108 opens the settings screen, which onSharedPreferenceChanged closes by that code when
     * pro mode changes. Disconnect only raises quitAudioThread, and exit sets exitRequested so
     * onDestroy ends the process.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean result = true;
        Intent intent;
        
        switch(item.getItemId()) {
        case R.id.menu_eq:
            if(equalizerAvailable) {
                intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                if(audioSessionId != 0)
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
                startActivityForResult(intent, 106);
            }
            break;
            
        case R.id.menu_settings:
            intent = new Intent();
            intent.setClassName("com.draravio.SoundWire", "com.draravio.SoundWire.PreferencesFromXml");
            startActivityForResult(intent, 108);
            break;

        case R.id.menu_disconnect:
            quitAudioThread = true;
            break;
            
        case R.id.menu_exit:
            exitRequested = true;
            finish();
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return(result);
    }
    
    /**
     * Back sends the task to the background instead of finishing the activity, so the activity and
     * its service stay up. Volume keys always adjust the music stream and show the system volume
     * UI; other keys fall through unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            moveTaskToBack(true);
            break;
            
        case KeyEvent.KEYCODE_VOLUME_UP:
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            break;
            
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            break;
            
        default:
            handled = false;
            break;
        }
        
        return(handled);
    }
    
    /**
     * Returns the package's version name, or an empty string if the package info can't be read.
     */
    private String getVersionName() {
        String retval = "";
        try {
            retval = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch(PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getSimpleName(), "Name not found: " + ((e != null) ? e.toString() : ""), e);
        }
        return(retval);
    }
    
    private boolean hasTouchscreen() {
        String touchscreen = "android.hardware.touchscreen";
        return (getPackageManager().hasSystemFeature(touchscreen));
    }
    
    /**
     * Any queued error is dropped when the activity pauses. Errors that arrive while paused are
     * queued again by showError and shown by onResume. The media player, if any, is released here.
     */
    @Override
    public void onPause() {
        pendingErrorCode = 0;
        activityVisible = false;
        if(adView != null)
            adView.pause();
        super.onPause();
        if(mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activityVisible = true;
        if(pendingErrorCode != 0)
            showError(pendingErrorCode);
        if(adView != null)
            adView.resume();
    }
    
    /**
     * Raises quitAudioThread, unbinds and stops the service, and stops listening to preferences.
     * When the user asked to exit, the process itself is ended after normal teardown.
     */
    @Override
    public void onDestroy() {
        quitAudioThread = true;
        unbindService(serviceConnection);
        stopService(new Intent(this, SoundWireService.class));
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if(adView != null)
            adView.destroy();
        super.onDestroy();
        if(licenseChecker != null)
            licenseChecker.a();
        if(exitRequested) {
            System.exit(0);
        }
    }

    /**
     * Applies one changed setting, or all of them when key is null, which is the initial load from
     * onCreate. Each branch parses and validates its value, reverts an invalid string to the
     * default with a toast, and stores the current value if the key was missing. A change to a
     * stream setting during playback sets restartAudioPlayback, which is handled at the end.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        boolean restartAudioPlayback = false;
        boolean unknownKey = true;
        boolean isAudioRunning = SoundWire.audioRunning;
        
        if((key == null) || (key.compareTo("do_name") == 0)) {
            nameView.setText(prefs.getString("do_name", ""));
            // A missing do_name marks a first run: the name is saved and the setup popup is
            // requested.
            if(!prefs.contains("do_name")) {
                edit.putString("do_name", nameView.getText().toString());
                edit.commit();
                showSetupPopup = true;
            }
            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_buffersize") == 0)) {
            try {
                this.bufferSizeBytes = Integer.parseInt(sharedPreferences.getString("do_buffersize", "131072"));
            }
            catch(Exception ex) {
                Toast.makeText(this, "An invalid buffer size setting was encountered, reverting to default", Toast.LENGTH_LONG).show();
                edit.putString("do_buffersize", "131072");
                edit.commit();
                this.bufferSizeBytes = Integer.parseInt(sharedPreferences.getString("do_buffersize", "131072"));
            }
            if(!prefs.contains("do_buffersize")) {
                edit.putString("do_buffersize", "" + this.bufferSizeBytes);
                edit.commit();
            }
            
            // On a change, the byte size is mirrored into the millisecond setting: 131072 bytes
            // times 0.005668934240362812 is 743.04, and adding 0.5 then truncating gives 743. A
            // changed value comes back through this listener as do_buffersize_ms, which recomputes
            // bufferSizeBytesFromMs from it and asks for the restart; an unchanged one doesn't
            // come back, so the restart is asked for here.
            String previousBufferSizeMs = sharedPreferences.getString("do_buffersize_ms", "743");
            if(key != null) {
                this.bufferSizeBytesFromMs = this.bufferSizeBytes;
                edit.putString("do_buffersize_ms", "" + (int)(this.bufferSizeBytesFromMs * 0.005668934240362812 + 0.5));
                edit.commit();
            }
            if((key != null) && isAudioRunning && previousBufferSizeMs.equals(sharedPreferences.getString("do_buffersize_ms", "743")))
                restartAudioPlayback = true;
            unknownKey = false;
        }
        
        if((key == null) || (key.compareTo("do_buffersize_ms") == 0)) {
            try {
                int size = Integer.parseInt(sharedPreferences.getString("do_buffersize_ms", "743"));
                // Values above 8000 ms are clamped; zero or negative values count as invalid and
                // revert to 743 ms.
                if(size > 8000) {
                    Toast.makeText(this, "Audio buffer too large, using maximum size 8000 ms", Toast.LENGTH_LONG).show();
                    edit.putString("do_buffersize_ms", "8000");
                    edit.commit();
                    size = Integer.parseInt(sharedPreferences.getString("do_buffersize_ms", "743"));
                }
                if(size <= 0)
                    throw(new NumberFormatException());
                // Converts milliseconds to bytes, then rounds to the nearest multiple of 8: 743 ms
                // gives 131065 and then 131064.
                this.bufferSizeBytesFromMs = (int)Math.round(size / 0.005668934240362812);  // Milliseconds to bytes
                this.bufferSizeBytesFromMs = (this.bufferSizeBytesFromMs + 4) / 8 * 8;
            }
            catch(Exception ex) {
                Toast.makeText(this, "An invalid audio buffer size setting was encountered, reverting to default 743 ms", Toast.LENGTH_LONG).show();
                edit.putString("do_buffersize_ms", "743");
                edit.commit();
                this.bufferSizeBytesFromMs = (int)Math.round(Integer.parseInt(sharedPreferences.getString("do_buffersize_ms", "743")) / 0.005668934240362812);
                this.bufferSizeBytesFromMs = (this.bufferSizeBytesFromMs + 4) / 8 * 8;
            }
            if(!prefs.contains("do_buffersize_ms")) {
                edit.putString("do_buffersize_ms", "" + (int)(this.bufferSizeBytesFromMs * 0.005668934240362812 + 0.5));
                edit.commit();
            }
            
            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        // Listed so the key isn't logged as unknown; its value is not read here.
        if((key == null) || (key.compareTo("do_reliable") == 0)) {
            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_latencysteer") == 0)) {
            try {
                // Read in every mode, but connect resets it to 1 unless pro mode is on.
                this.latencySteer = Integer.parseInt(sharedPreferences.getString("do_latencysteer", "1"));
            }
            catch(Exception ex) {
                Toast.makeText(this, "An invalid latency steering setting was encountered, reverting to default", Toast.LENGTH_LONG).show();
                edit.putString("do_latencysteer", "1");
                edit.commit();
                this.latencySteer = Integer.parseInt(sharedPreferences.getString("do_latencysteer", "1"));
            }
            if(!prefs.contains("do_latencysteer")) {
                edit.putString("do_latencysteer", "" + this.latencySteer);
                edit.commit();
            }
            
            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_compression") == 0)) {
            this.compression = sharedPreferences.getBoolean("do_compression", false);
            if(!sharedPreferences.contains("do_compression")) {
                edit.putBoolean("do_compression", this.compression);
                edit.commit();
            }

            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_bitrate") == 0)) {
            int prevBitRate = this.bitRate;
            
            try {
                this.bitRate = Integer.parseInt(sharedPreferences.getString("do_bitrate", "2"));
            }
            catch(Exception ex) {
                Toast.makeText(this, "An invalid compression bit rate setting was encountered, reverting to default", Toast.LENGTH_LONG).show();
                edit.putString("do_bitrate", "2");
                edit.commit();
                this.bitRate = Integer.parseInt(sharedPreferences.getString("do_bitrate", "2"));
            }
            if(!prefs.contains("do_bitrate")) {
                edit.putString("do_bitrate", "" + this.bitRate);
                edit.commit();
            }

            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            
            // Switching to bit rate 5 while the settings screen is open shows a quality warning
            // over that screen, using its instance as the dialog's context.
            if((key != null) && (this.bitRate == 5) && (this.bitRate != prevBitRate) && (PreferencesFromXml.instance != null)) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PreferencesFromXml.instance);
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(getResources().getString(R.string.warning));
                alertDialog.setMessage(getResources().getString(R.string.warning_voice_quality));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) { }
                });
                alertDialog.show();
            }
            unknownKey = false;
        }
        
        if((key == null) || (key.compareTo("do_server") == 0)) {
            unknownKey = false;

            // On the initial load the field shows the placeholder when no server was saved or the
            // last connection used auto-locate; otherwise it shows the saved server with the
            // cursor at its end.
            if(key == null) {
                boolean autoLocate = prefs.getBoolean("do_lastconnectautolocate", false);
                String enteredServer = prefs.getString("do_server", "");
                if(enteredServer.equals("") || autoLocate) {
                    serverField.setText("");
                    resetServerField();
                }
                else {
                    serverField.setText(enteredServer);
                    serverField.setSelection(enteredServer.length());
                }

                // Focus moves to the name view so the server field doesn't take focus, which would
                // replace the placeholder with the saved text at once.
                nameView.requestFocus();
                if(!prefs.contains("do_server")) {
                    edit.putString("do_server", enteredServer);
                    edit.commit();
                }
            }
        }

        if((key == null) || (key.compareTo("do_server1") == 0)) {
            unknownKey = false;
            
            // The extra server keys only need to exist; changes to them need no action.
            if((key == null) && !prefs.contains("do_server1")) {
                edit.putString("do_server1", "");
                edit.commit();
            }
        }

        if((key == null) || (key.compareTo("do_server2") == 0)) {
            unknownKey = false;
            
            if((key == null) && !prefs.contains("do_server2")) {
                edit.putString("do_server2", "");
                edit.commit();
            }
        }

        if((key == null) || (key.compareTo("do_server3") == 0)) {
            unknownKey = false;
            
            if((key == null) && !prefs.contains("do_server3")) {
                edit.putString("do_server3", "");
                edit.commit();
            }
        }
        
        // Built once on the initial load, after all server keys are known to exist.
        if(key == null)
            updateServerList("");
        
        if((key == null) || (key.compareTo("do_connectonstart") == 0)) {
            this.connectOnStart = sharedPreferences.getBoolean("do_connectonstart", false);
            if(!sharedPreferences.contains("do_connectonstart")) {
                edit.putBoolean("do_connectonstart", this.connectOnStart);
                edit.commit();
            }
            
            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_autoreconnect") == 0)) {
            this.autoReconnect = sharedPreferences.getBoolean("do_autoreconnect", false);
            if(!sharedPreferences.contains("do_autoreconnect")) {
                edit.putBoolean("do_autoreconnect", this.autoReconnect);
                edit.commit();
            }

            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_autoreconnectsettingschange") == 0)) {
            this.autoReconnectOnSettingsChange = sharedPreferences.getBoolean("do_autoreconnectsettingschange", true);
            if(!sharedPreferences.contains("do_autoreconnectsettingschange")) {
                edit.putBoolean("do_autoreconnectsettingschange", this.autoReconnectOnSettingsChange);
                edit.commit();
            }
            
            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_serverfulltext") == 0)) {
            this.serverFullText = sharedPreferences.getBoolean("do_serverfulltext", false);
            if(!sharedPreferences.contains("do_serverfulltext")) {
                edit.putBoolean("do_serverfulltext", this.serverFullText);
                edit.commit();
            }
            
            if(this.serverFullText)
                serverField.setInputType(17);
            else
                serverField.setInputType(0x2013);

            unknownKey = false;
        }

        if((key == null) || ((key.compareTo("do_disablesounds")) == 0) ) {
            this.disableSounds = sharedPreferences.getBoolean("do_disablesounds", false);
            if(!sharedPreferences.contains("do_disablesounds")) {
                edit.putBoolean("do_disablesounds", this.disableSounds);
                edit.commit();
            }

            unknownKey = false;
        }
        
        if((key == null) || ((key.compareTo("do_nativeaudio")) == 0) ) {
            // Mode 0 never uses native audio, 1 uses it whenever the native library loaded, and 2
            // uses it only for buffers under 34398 bytes, as decided in connect. API 17 and later
            // default to 2, older versions to 0.
            int defaultNativeAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? 2 : 0;
            try {
                nativeAudioMode = Integer.parseInt(sharedPreferences.getString("do_nativeaudio", "" + defaultNativeAudio));
                if((nativeAudioMode < 0) || (nativeAudioMode > 2))
                    throw(new NumberFormatException());
                // Seeds lastNativeAudioInUse so that the first connect in mode 1 sees no change
                // when native audio is in fact used, and skips the switch toast and buffer
                // refresh.
                if((key == null) && (nativeAudioMode == 1))
                    lastNativeAudioInUse = true;
            }
            catch(Exception ex) {
                Toast.makeText(this, "An invalid native audio setting was encountered, reverting to default", Toast.LENGTH_LONG).show();
                edit.putString("do_nativeaudio", "" + defaultNativeAudio);
                edit.commit();
                nativeAudioMode = Integer.parseInt(sharedPreferences.getString("do_nativeaudio", "" + defaultNativeAudio));
            }
            if(!prefs.contains("do_nativeaudio")) {
                edit.putString("do_nativeaudio", "" + nativeAudioMode);
                edit.commit();
            }
            
            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        if((key == null) || ((key.compareTo("do_disablefastpath")) == 0) ) {
            this.disableFastPath = sharedPreferences.getBoolean("do_disablefastpath", false);
            if(!sharedPreferences.contains("do_disablefastpath")) {
                edit.putBoolean("do_disablefastpath", this.disableFastPath);
                edit.commit();
            }

            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        if((key == null) || ((key.compareTo("do_wakelock")) == 0) ) {
            this.wakeLockEnabled = sharedPreferences.getBoolean("do_wakelock", true);
            if(!sharedPreferences.contains("do_wakelock")) {
                edit.putBoolean("do_wakelock", this.wakeLockEnabled);
                edit.commit();
            }

            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        if((key == null) || ((key.compareTo("do_sdwakelock")) == 0) ) {
            this.sdWakeLockEnabled = sharedPreferences.getBoolean("do_sdwakelock", false);
            if(!sharedPreferences.contains("do_sdwakelock")) {
                edit.putBoolean("do_sdwakelock", this.sdWakeLockEnabled);
                edit.commit();
            }

            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_muteaudiooncalls") == 0)) {
            this.muteOnCalls = sharedPreferences.getBoolean("do_muteaudiooncalls", true);
            if(!sharedPreferences.contains("do_muteaudiooncalls")) {
                edit.putBoolean("do_muteaudiooncalls", this.muteOnCalls);
                edit.commit();
            }

            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_promode") == 0)) {
            proMode = sharedPreferences.getBoolean("do_promode", false);
            if(!sharedPreferences.contains("do_promode")) {
                edit.putBoolean("do_promode", proMode);
                edit.commit();
            }

            if(proMode) {
                bufPosView.setVisibility(View.VISIBLE);
            }
            else {
                bufPosView.setVisibility(View.GONE);
            }

            // A live change re-reads the buffer size from the key the new mode uses and closes the
            // settings screen opened with request code 108.
            if(key != null) {
                updateBufferSize(sharedPreferences);
                finishActivity(108);
                Toast.makeText(this, getResources().getString(R.string.promode_change), Toast.LENGTH_LONG).show();
            }
                       
            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        if((key == null) || (key.compareTo("do_port") == 0)) {
            try {
                this.port = Integer.parseInt(sharedPreferences.getString("do_port", "59010"));
                // Ports outside 0..65535 are rejected like unparseable text and revert to 59010.
                if((this.port < 0) || (this.port > 65535))
                    throw(new NumberFormatException());
            }
            catch(Exception ex) {
                Toast.makeText(this, "An invalid port number was entered, reverting to default", Toast.LENGTH_LONG).show();
                edit.putString("do_port", "59010");
                edit.commit();
                this.port = Integer.parseInt(sharedPreferences.getString("do_port", "59010"));
            }
            if(!prefs.contains("do_port")) {
                edit.putString("do_port", "" + this.port);
                edit.commit();
            }

            if((key != null) && isAudioRunning)
                restartAudioPlayback = true;
            unknownKey = false;
        }

        // With auto-reconnect on settings change, the stream is stopped with connectState 1 so
        // ReconnectRunnable connects again; otherwise the user is asked to reconnect.
        if(restartAudioPlayback && isAudioRunning) {
            if(autoReconnectOnSettingsChange)
                requestDisconnect(false);
            else
                Toast.makeText(this, getResources().getString(R.string.disconnect_reconnect), Toast.LENGTH_SHORT).show();            
        }
        
        if(key != null) {
            if(unknownKey) {
                // These keys need no handling here and are not logged.
                if((key.compareTo("do_lastconnectautolocate") != 0) && (key.compareTo("drt") != 0) && (key.compareTo("drt_ts") != 0))
                    Log.e("SoundWire", "In onSharedPreferenceChanged(), unknown preferences key = '" + key + "'");
            }
        }
    }
    
    /**
     * Native output buffer size in frames and sample rate reported by AudioManager; 0 when unknown
     * or below API 17.
     */
    static int optimalBufferFrames = 0;
    static int optimalSampleRate = 0;
    
    native int enet_client(AudioTrack audio, int bufferBytes, int headPosition, String name, String server, int port, boolean reliable, int latencySteer, int bitRate,
            int sampleRate);
    /**
     * Called from the phone-state listener to silence playback during calls.
     */
    native void enet_client_mute(boolean mute);
    /**
     * True only when SoundWireNative loaded. The fallback library leaves it false, which keeps
     * native audio and the low-latency check off.
     */
    static boolean nativeLoaded = false;
    static boolean equalizerAvailable = false;
    static boolean lowLatencyPath = false;
    /**
     * Resolved in the static initializer through reflection.
     */
    public static int channelOutStereo = 0;
    public static int wifiLockMode = 0;
    /**
     * nativeAudioInUse is decided on each connect; lastNativeAudioInUse remembers the previous
     * decision so that a change triggers a buffer refresh and a toast.
     */
    static boolean nativeAudioInUse = false;    
    static boolean lastNativeAudioInUse = false;
    private static int pendingErrorCode = 0;    
    /**
     * Refreshed on each connect by asking the package manager for the companion VU activity;
     * sendVUData only broadcasts when it is true.
     */
    static boolean musicVuInstalled = false;
    private static int vuPacketCount = 0;

    static int nativeAudioMode = 0;
    
    /**
     * Picks one of three toasts: low latency with a known rate shown in kHz (48000 becomes 48.0),
     * low latency with an unknown rate, or no low-latency path.
     */
    static void showNativeAudioToast(Context context) {
        String msg = "";

        if(lowLatencyPath) {
            if(optimalSampleRate > 0) {
              msg = String.format(context.getResources().getString(R.string.msg_nativeaudio_ll), optimalSampleRate/1000.0);
              Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            else {
                msg = context.getResources().getString(R.string.msg_nativeaudio_part_ll);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            msg = context.getResources().getString(R.string.msg_nativeaudio_no_ll);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }        
    }

    /**
     * Shows the first-run popup at screen point p, 200 dp wide (400 px at density 2.0) and as tall
     * as its content. It is focusable only without a touchscreen, so keys can reach the Close
     * button that dismisses it.
     */
    static void showPopup(SoundWire activity, Activity context, Point p) {
        // Inflate the popup_layout.xml
        final int width = Math.round(200 * context.getResources().getDisplayMetrics().density);
        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);

        // Creating the PopupWindow
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(layout);
        popupWindow.setWidth(width);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(!activity.hasTouchscreen());

        // Offsets relative to the given position
        int OFFSET_X = 0;
        int OFFSET_Y = 0;

        // Clear the default translucent background
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        popupWindow.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);

        // Getting a reference to Close button, and close the popup when clicked.
        Button close = (Button) layout.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }
    
    /**
     * Toggles the connection. While connected, a press starts a disconnect unless one is already
     * under way, and autoLocate carries through to the reconnect. Otherwise it checks the license
     * and service binding, warns about WiFi, updates the server field and history, chooses native
     * or AudioTrack output, prepares the track and starts the service.
     */
    static void connect(final SoundWire cont, boolean autoLocate) {
        if(connected) {
            if(!quitAudioThread && (cont.connectState == 0)) {
                cont.requestDisconnect(autoLocate);
            }
        }
        else {
            // Any running audio loop is told to stop before a new attempt; the flag is cleared
            // only once the output is ready.
            quitAudioThread = true;
            try {
                InputMethodManager imm = (InputMethodManager) cont.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cont.serverField.getWindowToken(), 0);
            }
            catch(Exception ex) { }
            
            if(!licensed) {
                cont.showError(31);
                cont.resetConnectUi();
            }
            else if(!cont.serviceBound) {
                cont.showError(5);
                cont.resetConnectUi();
            }
            else {
                // Looks up the companion VU activity by class name so sendVUData knows whether to
                // broadcast.
                PackageManager packageManager = cont.getPackageManager();
                Intent genericIntent = new Intent();
                genericIntent.setClassName("com.draravio.musicvu", "com.draravio.musicvu.MusicVU");
                musicVuInstalled = packageManager.queryIntentActivities(genericIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

                UiModeManager uiManager = (UiModeManager)cont.getSystemService(Context.UI_MODE_SERVICE);
                boolean isTv = uiManager != null && uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
                // WiFi checks are skipped on TVs. A disabled radio gives warning 51 after 2
                // seconds unless a connection was made by then. An enabled one gives warning 50
                // when the signal level, on a 0..4 scale, is 2 or less.
                if(!isTv) {
                    final WifiManager wm = (WifiManager)(cont.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                    if(wm != null) {
                        if(!wm.isWifiEnabled())
                            cont.connectButton.postDelayed(new Runnable() { public final void run() {
                                if(!connected)
                                    cont.showError(51);
                            } }, 2000);
                        else {
                            WifiInfo wi = wm.getConnectionInfo();
                            if(wi != null) {
                                int quality = WifiManager.calculateSignalLevel(wi.getRssi(), 5);
                                if(quality <= 2)
                                    cont.showError(50);
                            }
                        }
                    }
                }
                
                String server = cont.serverField.getText().toString();

                // An empty field or a long press uses auto-locate by showing the placeholder;
                // otherwise a typed server, not the placeholder, is moved to the top of the recent
                // list.
                if(autoLocate || (server.trim().length() == 0))
                    cont.resetServerField();
                else if(!cont.serverField.getText().toString().equals(cont.autoLocateText))
                    cont.updateServerList(cont.serverField.getText().toString().trim());
                
                // Focus leaves the server field so the placeholder stays in place.
                cont.nameView.requestFocus();
                
                nativeAudioInUse = false;
                // Example for mode 2: the default 131072-byte setting is not below 34398, so the
                // AudioTrack path is used, while a 16384-byte setting would use native audio.
                if(nativeLoaded) {
                    if(nativeAudioMode == 1)
                        nativeAudioInUse = true;
                    if(nativeAudioMode == 2) {
                        if(readBufferSize(cont.prefs) < 34398)
                            nativeAudioInUse = true;
                    }
                }

                // A change of output path re-reads the buffer size for the current mode and
                // announces the path with a short toast.
                if(nativeAudioInUse != lastNativeAudioInUse) {
                    cont.updateBufferSize(cont.prefs);
                    if(nativeAudioInUse)
                        Toast.makeText(cont, cont.getResources().getString(R.string.msg_nativeaudio_in_use), Toast.LENGTH_SHORT).show();                               
                    else
                        Toast.makeText(cont, cont.getResources().getString(R.string.msg_nativeaudio_not_in_use), Toast.LENGTH_SHORT).show();
                }
                lastNativeAudioInUse = nativeAudioInUse;
                
                try {
                    System.gc();
                                        
                    // Pro mode takes the millisecond-derived size and its latency steering; normal
                    // mode keeps the byte setting and forces latencySteer to 1.
                    if(SoundWire.proMode)
                        cont.bufferSizeBytes = cont.bufferSizeBytesFromMs;
                    else
                        cont.latencySteer = 1;
                    
                    // Native output needs at least 7032 bytes, and AudioTrack needs the platform
                    // minimum for 44.1 kHz stereo 16-bit. Example: a 4000-byte request against
                    // 7032 is reported as 23 ms raised to 40 ms in pro mode, or 4k raised to 7k
                    // otherwise, and bufferSizeBytes becomes 7032.
                    int minBufferSizeBytes = nativeAudioInUse ? 7032 : AudioTrack.getMinBufferSize(44100, channelOutStereo, AudioFormat.ENCODING_PCM_16BIT);

                    if(cont.bufferSizeBytes < minBufferSizeBytes) {
                        if(SoundWire.proMode) {
                            int requestedMs = (int)(cont.bufferSizeBytes * 0.005668934240362812 + 0.5);
                            int minBufferSizeMs = (int)(minBufferSizeBytes * 0.005668934240362812 + 0.5);
                            Toast.makeText(cont, "Requested buffer " + requestedMs + " ms not allowed by Android device, increased to " + minBufferSizeMs + " ms", Toast.LENGTH_LONG)
                                    .show();
                            cont.bufferSizeBytesFromMs = minBufferSizeBytes;
                        }
                        else
                            Toast.makeText(cont, "Requested buffer " + ((cont.bufferSizeBytes+512) / 1024) + "k not allowed by Android device, increased to " + ((minBufferSizeBytes+512)/1024) + "k", Toast.LENGTH_LONG).show();
                        cont.bufferSizeBytes = minBufferSizeBytes;
                    }
                    
                    // Session state is cleared so effect broadcasts don't target the previous
                    // attempt's session.
                    cont.audioSessionId = 0;
                    cont.preliminarySessionId = 0;
                    cont.effectSessionOpenPending = false;
                    if(nativeAudioInUse) {
                        cont.playbackHeadPosition = 0;
                        
                        // Native playback starts the head position negative by the native buffer
                        // size in frames, or by 1 when that size is unknown.
                        if(lowLatencyPath && (optimalBufferFrames > 1))
                            cont.playbackHeadPosition -= optimalBufferFrames;
                        else
                            cont.playbackHeadPosition -= 1;
                    }
                    else {
                        cont.at = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channelOutStereo, AudioFormat.ENCODING_PCM_16BIT, cont.bufferSizeBytes,
                            AudioTrack.MODE_STREAM);
                        // The Java track's session id is known directly, so effects can attach to
                        // it once setConnectButtonImage(1) runs.
                        cont.audioSessionId = cont.at.getAudioSessionId();
                        cont.effectSessionOpenPending = equalizerAvailable;
                        
                        Log.d("SoundWire", "Initialized AudioTrack with buffer size " + cont.bufferSizeBytes);
                        
                        cont.at.play();
                        cont.playbackHeadPosition = cont.at.getPlaybackHeadPosition();
                        
                        {  // Pre-fill the track with silence
                            // The silence is half the buffer plus 512 bytes, plus an eighth for
                            // buffers over 200000 bytes, rounded down to whole 4-byte stereo
                            // frames. Example: 131072 gives 66048 bytes and advances the head by
                            // 16512 frames; 262144 gives 164352 bytes, or 41088 frames.
                            int preBufMin = (cont.bufferSizeBytes / 2 + 512);
                            int preBufAdditional = cont.bufferSizeBytes > 200000 ? cont.bufferSizeBytes / 8 : 0;
                            int bytesRequired = (preBufMin + preBufAdditional) / 4 * 4;
                            byte[] bytes = new byte[bytesRequired];
                            cont.at.write(bytes, 0, bytesRequired);
                            cont.playbackHeadPosition += bytesRequired / 4;
                        }
                    }
                }
                catch(Exception ex) {
                    // Any failure while creating or priming the output reports error 3 and leaves
                    // the UI ready for another attempt.
                    cont.showError(3);
                    if(cont.at != null) cont.at.release();
                    cont.at = null;
                    cont.resetConnectUi();
                    return;
                }
                        
                // quitAudioThread is cleared only after the output is ready, right before the
                // service is started.
                quitAudioThread = false;
                startPending = false;
                
                try {
                    cont.startService(new Intent(cont, SoundWireService.class));
                }
                catch(Exception ex) {
                    quitAudioThread = true;
                    cont.showError(6);
                    cont.resetConnectUi();
                    return;
                }
                
                // If startPending is true when this check runs 3 seconds later, the start counts
                // as failed: the loop is told to quit and error 6 is shown.
                cont.connectButton.postDelayed(new Runnable() { public final void run() {
                    if(startPending) {
                        startPending = false;
                        quitAudioThread = true;
                        cont.showError(6);
                        cont.resetConnectUi();
                    }
                } }, 3000);
                
                // The button stays disabled until setConnectButtonImage(1) or a reset runnable
                // enables it again through resetConnectUi.
                audioRunning = true;
                cont.connectButton.setPressed(false);
                cont.connectButton.setEnabled(false);
                cont.getDelegate().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Broadcasts a sticky VU packet only when the companion app is installed, and returns whether
     * it was sent. The data array holds the platform code, the channel count, a delay s in ms, a
     * running packet counter and the session id, which is 0 for native audio.
     */
    public boolean sendVUData(int platformCode, int channels, int bufferBytes, boolean compression, byte[] wave) {
        if(musicVuInstalled) {
            Intent intent = new Intent();
            intent.setAction("com.draravio.custom.intent.action.VUDATA");
            
            int sessionId;
            if(nativeAudioInUse)
                sessionId = 0;
            else
                sessionId = audioSessionId;
                
            // s is 86% (compressed) or 94% of the buffer length in ms: 131072 bytes is 743.04 ms,
            // so the uncompressed case gives 698.
            int s = (int)((compression ? 0.86 : 0.94) * (bufferBytes * 0.005668934240362812));
            intent.putExtra("data", new int[] { platformCode, channels, s, ++ SoundWire.vuPacketCount, sessionId });
            if(wave != null)
                intent.putExtra("wave", wave);
            sendStickyBroadcast(intent);
        }
        
        return(musicVuInstalled);
    }
    
    /**
     * Shows the estimated latency in pro mode only, and posts the text update to the connect
     * button's thread.
     */
    public void setBufPosDisplay(final int bufferedBytes, final int firstPackets, final int secondPackets, final int thirdPackets) {
        if(proMode) {
            connectButton.post(new Runnable() { public final void run() {
                int totalPackets = thirdPackets + (firstPackets + secondPackets);
                // Example: 17640 buffered bytes is 100 ms. With 1 + 1 + 2 packets, the 2 extra
                // packets add 2704 bytes, or about 15.3 ms, so 115 ms is shown.
                int extraPackets = totalPackets > 2 ? totalPackets - 2 : 0;
                double bufferedMs = bufferedBytes * 0.005668934240362812;
                // Packets beyond the first two add 1352 bytes each
                double latencyMs = totalPackets > 2 ? extraPackets * 1352 * 0.005668934240362812 + bufferedMs : bufferedMs;
                bufPosView.setText("Buffer latency:  " + (int)(latencyMs + 0.5) + " ms");
            } });
        }
    }
    
    /**
     * State 1 marks the connection as made: the flags are set at once, the equalizer session for
     * an AudioTrack is opened once, and the button, notification and UI reset are posted. Any
     * other state marks the connection as lost and dims the button.
     */
    public void setConnectButtonImage(int state) {
        switch(state) {
        case 1:
            if(equalizerAvailable && !nativeAudioInUse && effectSessionOpenPending && (audioSessionId != 0)) {
                Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
                intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                sendBroadcast(intent);
                // Cleared so that later calls with state 1 don't reopen the session.
                effectSessionOpenPending = false;
            }
            connected = true;
            connectedOnce = true;
            connectButton.post(new Runnable() { public final void run() {
                connectButton.setImageResource(R.drawable.button);
                showNotification(true);
                resetConnectUi();
            } });
            break;
            
        default:
            connected = false;
            connectButton.post(new DimButtonRunnable(this));
            break;
        }
    }
    
    /**
     * Its methods only log, or clear licensed and tell the user; once licensed is false,
     * getQuitAudioThread reports true and connect refuses with error 31.
     */
    final class LicenseCallback implements d {
        private LicenseCallback() { }
        
        public final void a() {
            if(!isFinishing())
                Log.i("SoundWire", "License check allowed");
        }

        /**
         * Clears licensed and, unless the activity is finishing, shows the numeric reason in a
         * dialog.
         */
        public final void a(int policyReason) {
            licensed = false;
            if(!isFinishing()) {
                final String message = String.format("Application error: %1$s", policyReason);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SoundWire.this);
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                alertDialog.setTitle("Application Error");
                alertDialog.setMessage(message);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) { }
                });
                alertDialog.show();
            }
        }

        /**
         * Clears licensed. A finishing activity exits the process; otherwise the error 31 dialog
         * is shown, and its OK button exits.
         */
        public final void b() {
            licensed = false;
            
            if(isFinishing()) {
                exitRequested = true;
                SoundWire.this.finish();
            }
            else
                SoundWire.this.showError(31);
        }
    }
    
    private d licenseCallback;
    private com.google.android.a.a.c licenseChecker;
    /**
     * connected follows setConnectButtonImage. audioRunning is true from a successful start until
     * a reset runnable clears it. quitAudioThread starts true because no loop runs yet.
     */
    static boolean connected = false;
    static boolean connectedOnce = false;
    static boolean audioRunning = false;
    static int reconnectAttempts = 0;
    static boolean startPending = false;
    private static boolean pendingFlag = false;
    static boolean quitAudioThread = true;
    /**
     * Set by the exit paths so that onDestroy ends the process.
     */
    private static boolean exitRequested = false;

    private static final byte[] obfuscationSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static final String Base64LicenseKeyX1 = "REPLACE_WITH_BASE64_LICENSE_PUBLIC_KEY";

    private static final String Base64LicenseKeyX2 = "";
    
    private static final String Base64LicenseKeyX3 = ""; 
    private static final String Base64LicenseKeyX4 = "";

    /**
     * Starts true and is cleared only by LicenseCallback.
     */
    static boolean licensed = true;
    
    /**
     * Loads the native library, preferring SoundWireNative and falling back to
     * SoundWireNativeNoSLES; if both fail, the error is rethrown and the class can't initialize.
     * It also resolves the stereo channel constant and the WiFi lock mode by reflection, using
     * older names when the newer fields are missing.
     */
    static
    {
        try {
            System.loadLibrary("SoundWireNative");
            nativeLoaded = true;
        }
        catch(UnsatisfiedLinkError ex) {
            Log.v("SoundWire", "Could not load library SoundWireNative, trying SoundWireNativeNoSLES");
        }
        
        if(!nativeLoaded) {
            try {
                System.loadLibrary("SoundWireNativeNoSLES");
            }
            catch(UnsatisfiedLinkError ex) {
                Log.e("SoundWire", "System.loadLibrary returned unsatisfied link: " + ex.toString());
                throw(ex);
            }
        }

        try {
            channelOutStereo = AudioFormat.class.getField("CHANNEL_OUT_STEREO").getInt(null);
        }
        catch(Exception e) {
            try {
                channelOutStereo = AudioFormat.class.getField("CHANNEL_CONFIGURATION_STEREO").getInt(null);
            }
            catch(Exception ee) {
                throw new IllegalStateException("Field CHANNEL_OUT_STEREO or equivalent not found");
            }
        }
        
        try {
            wifiLockMode = WifiManager.class.getField("WIFI_MODE_FULL_HIGH_PERF").getInt(null);
        }
        catch(Exception ex) {
            wifiLockMode = WifiManager.WIFI_MODE_FULL;
        }
    }
}
