/*
 * One short test for each job the app offers, acting as a user would through the app as
 * SoundWireHost joins it.
 */
package com.draravio.SoundWire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Arrays;
import java.util.EnumSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest extends HostedTest {
    @Test
    public void startShowsTheScreenThenTheLicenceRefusalEndsTheApp() throws Exception {
        // Straight after start the title carries a version. After about 3.1 s of app time it shows
        // only the app name.
        assertEquals("SoundWire v1.0", app.getTitle().toString());
        // The defaults are already in the preferences after a first start, with nothing written by
        // the test.
        assertEquals("59010", prefs().getString("do_port", null));
        assertTrue(prefs().getBoolean("do_wakelock", false));
        assertEquals(text(R.string.auto_locate), app.serverField.getText().toString());
        // The auto-locate placeholder is drawn in a fixed grey, not the normal text colour.
        assertEquals(0xff888888, app.serverField.getCurrentTextColor());
        host.run(3100);
        assertEquals("SoundWire", app.getTitle().toString());
        // A popup is open at this point and must be closed through its own close view before the
        // licence notice is checked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.close).performClick();
        assertFalse(popup.isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.ERR_APP_UNLICENSED), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        SoundWire.licensed = false;  // as the refusal left it
        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's effect is only seen after the app's queued work runs, so time is
        // advanced before isFinishing is checked.
        host.run(50);
        assertTrue(app.isFinishing());
        // Finishing alone leaves the process running; the exit comes while the activity is taken
        // down through pause, stop and destroy.
        assertTrue(endsProcess(() -> host.controller.pause().stop().destroy()));
    }

    @Test
    public void connectStreamsTheTypedServer() throws Exception {
        startServer(600);
        connectTo("127.0.0.1:" + port);
        // The button stays disabled while the connection is being set up, and the server text has
        // already been saved by then.
        assertFalse(app.connectButton.isEnabled());
        assertEquals("127.0.0.1:" + port, prefs().getString("do_server", null));
        // The button's picture switches to the bright drawable once the stream is up. The button
        // is enabled again at the same point.
        assertTrue(host.runUntil(() -> SoundWire.connected && drawableOf(app.connectButton) == R.drawable.button, 5000));
        assertTrue(app.connectButton.isEnabled());
        assertEquals("SoundWire connected", notificationTitle());
        // AudioTrack output starts with half the buffer plus 512 bytes of zeros, cut down to whole
        // 4-byte stereo frames. For example, a 131072-byte buffer gives (65536 + 512) / 4 * 4 =
        // 66048 bytes of silence.
        int silence = (app.bufferSizeBytes / 2 + 512) / 4 * 4;
        assertTrue(host.runUntil(() -> played().length >= silence + wav.length, 5000));
        byte[] all = played();
        // The leading silence must be all zeros and the WAV must follow it byte for byte, with
        // nothing dropped or added.
        assertArrayEquals(new byte[silence], Arrays.copyOf(all, silence));
        assertArrayEquals(wav, Arrays.copyOfRange(all, silence, all.length));
        // The 600 ms WAV ends the stream on its own, and the client goes back to disconnected with
        // the dim button.
        assertTrue(host.runUntil(() -> !SoundWire.connected && drawableOf(app.connectButton) == R.drawable.button_dim, 3000));
        // This is the HELLO line with the defaults and an empty name. The server's whole output is
        // the failure message, so a mismatch shows what was sent.
        assertTrue(serverOutput.toString(), host.runUntil(() -> serverSaid("HELLO name= buffer=131072 latencysteer=1 bitrate=0 samplerate=0"), 1000));
    }

    @Test
    public void longPressLocatesTheServer() throws Exception {
        startServer(3000);
        prefs().edit().putString("do_port", "" + port).commit();
        app.serverField.setText("elsewhere");
        app.connectButton.performLongClick();
        // A long press replaces whatever was typed with the auto-locate text before it searches.
        assertEquals(text(R.string.auto_locate), app.serverField.getText().toString());
        assertTrue(host.runUntil(() -> SoundWire.connected, 6000));
        assertTrue(host.runUntil(() -> serverSaid("probe answered"), 1000));
        assertTrue(prefs().getBoolean("do_lastconnectautolocate", false));
    }

    @Test
    public void disconnectStopsTheStreamAndResetsTheScreen() throws Exception {
        startServer(8000);
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
        // Time is given for the menu to reflect the connection before the disconnect item is
        // checked.
        host.run(200);
        assertTrue(disconnectItem().isEnabled());
        shadowOf(app).clickMenuItem(R.id.menu_disconnect);
        assertTrue(host.runUntil(() -> serverSaid("client left"), 3000));
        // Both wake locks are released only some time after the server sees the client leave.
        assertTrue(host.runUntil(() -> !app.partialWakeLock.isHeld() && !app.wl.isHeld(), 4000));
        int length = played().length;
        host.run(300);
        // No bytes reach the track in a further 300 ms, which shows that output stops as well as
        // the network side.
        assertEquals(length, played().length);
        assertTrue(app.connectButton.isEnabled());
        assertEquals(R.drawable.button_dim, drawableOf(app.connectButton));
        assertEquals("SoundWire", notificationTitle());
        assertFalse(disconnectItem().isEnabled());
    }

    @Test
    public void reconnectsOnATapAndOnALostConnection() throws Exception {
        startServer(1500);
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
        // Tapping connect while connected starts a fresh connection, which the server counts as a
        // second HELLO.
        app.connectButton.performClick();
        assertTrue(host.runUntil(() -> hellos() == 2, 5000));
        // Auto-reconnect is switched on only now, so the first, deliberate reconnect is not
        // counted as one. The 1500 ms WAV then runs out and the stream is lost.
        prefs().edit().putBoolean("do_autoreconnect", true).commit();
        assertTrue(host.runUntil(() -> {  // the disconnect sound of the lost connection, started on the service's thread
            MediaPlayer sound = app.mp;
            return sound != null && EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(shadowOf(sound).getState());
        }, 5000));
        // After the disconnect sound, the automatic retry sends a third HELLO.
        assertTrue(host.runUntil(() -> hellos() == 3, 5000));
    }

    @Test
    public void aServerThatDoesNotAnswerGivesError15() throws Exception {
        // The port is taken from a socket that is closed again at once, so nothing answers there.
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) { port = s.getLocalPort(); }
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> ShadowToast.showedToast(text(R.string.ERR_ENET_CONNECT)), 8000));
    }

    @Test
    public void recentServersFillTheFieldAndCanBeCleared() throws Exception {
        startServer(3000);
        // Two spellings of the same server are connected in turn so that each is stored as a
        // recent entry. The stream is stopped between them.
        for (String server : new String[] { "127.0.0.1:" + port, "localhost:" + port }) {
            connectTo(server);
            assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
            host.stopStream();
        }
        app.findViewById(R.id.serverList).performClick();
        Spinner list = app.findViewById(R.id.serverListSpinner);
        // The spinner begins with an empty entry, then lists the servers newest first.
        assertEquals(Arrays.asList("", "localhost:" + port, "127.0.0.1:" + port), items(list));
        // Picking the third item, the oldest server, copies it into the server field once queued
        // work has run.
        list.setSelection(2);
        host.run(100);
        assertEquals("127.0.0.1:" + port, app.serverField.getText().toString());
        // A long press on the list button clears the list, warns with a toast and disables the
        // button.
        assertTrue(app.findViewById(R.id.serverList).performLongClick());
        assertEquals(text(R.string.WARNING_SERVERLIST_CLEAR), ShadowToast.getTextOfLatestToast());
        assertFalse(app.findViewById(R.id.serverList).isEnabled());
    }

    @Test
    public void settingsOpenTheScreenAndRevertInvalidText() throws Exception {
        shadowOf(app).clickMenuItem(R.id.menu_settings);
        host.run(100);
        // The settings screen is caught by the host as the first screen started, so its
        // preferences can be searched directly.
        PreferencesFromXml screen = (PreferencesFromXml) host.screens.get(0);
        assertNotNull(screen.findPreference("do_buffersize"));
        assertNotNull(screen.findPreference("do_nativeaudio"));
        // These keys are absent from the settings screen.
        for (String gone : new String[] { "do_reliable", "category_full_version_preferences", "do_latencysteer",
                "do_buffersize_ms", "do_disablefastpath", "do_muteaudiooncalls" })
            assertNull(gone, screen.findPreference(gone));
        // An invalid port written from outside the screen is reverted at once. The in-memory port
        // is reset to the default as well.
        prefs().edit().putString("do_port", "port").commit();
        assertEquals("An invalid port number was entered, reverting to default", ShadowToast.getTextOfLatestToast());
        assertEquals("59010", prefs().getString("do_port", null));
        assertEquals(59010, app.port);
    }

    @Test
    public void equalizerOpensThePanelWithTheSession() throws Exception {
        // The equalizer item stays hidden while no activity answers the panel intent.
        assertFalse(toolbarMenu().findItem(R.id.menu_eq).isVisible());
        ResolveInfo panel = new ResolveInfo();
        panel.activityInfo = new ActivityInfo();
        panel.activityInfo.packageName = "effects";
        panel.activityInfo.name = "effects.Panel";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), panel);
        // The app is started anew so that it starts with the panel activity already registered.
        restart();
        startServer(3000);
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
        int session = app.audioSessionId;
        // The session is non-zero only because the AudioSessions shadow gives each track its own
        // id.
        assertTrue(session != 0);
        // Connecting announces the session to effect apps with the open-session broadcast.
        assertEquals(session, broadcast(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION).getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        assertTrue(toolbarMenu().findItem(R.id.menu_eq).isVisible());
        shadowOf(app).clickMenuItem(R.id.menu_eq);
        host.run(50);
        // Activities outside the app are recorded by the host rather than started, so the last one
        // recorded is the panel.
        Intent shown = host.otherStarts.get(host.otherStarts.size() - 1);
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, shown.getAction());
        assertEquals(session, shown.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        host.stopStream();
        // Stopping the stream closes the same session it opened.
        assertEquals(session, broadcast(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION).getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
    }

    @Test
    public void volumeKeysBackAndExit() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The volume is set to a middle value first, so one step up is not lost at the top of the
        // range.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Back only moves the task behind others; the activity keeps running.
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).isTaskMovedToBack());
        assertFalse(app.isFinishing());
        shadowOf(app).clickMenuItem(R.id.menu_exit);
        assertTrue(app.isFinishing());
        assertTrue(endsProcess(() -> host.controller.pause().stop().destroy()));
    }

    @Test
    public void nativeAudioPlaysThroughTheNativeOutput() throws Exception {
        // Native output is turned on with a 4000-byte buffer request.
        prefs().edit().putString("do_nativeaudio", "1").putString("do_buffersize", "4000").commit();
        startServer(1000);
        connectTo("127.0.0.1:" + port);
        // In native mode no AudioTrack is created.
        assertNull(app.at);
        // The request is raised to 7032 bytes, which is what the server is told in the HELLO.
        assertEquals(7032, app.bufferSizeBytes);
        assertTrue(ShadowToast.showedToast(text(R.string.msg_nativeaudio_in_use)));
        assertTrue(ShadowToast.showedToast("Requested buffer 4k not allowed by Android device, increased to 7k"));
        assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
        assertTrue(host.runUntil(() -> serverSaid("buffer=7032"), 1000));
        // The native output's session is found from the track ids on either side of it, one above
        // the first probe's.
        assertEquals(app.preliminarySessionId + 1, app.audioSessionId);  // the device's, between the two probes
        assertTrue(host.runUntil(() -> played().length >= wav.length, 5000));
        // Native output carries the WAV exactly, with no leading silence as on the AudioTrack
        // path.
        assertArrayEquals(wav, played());
    }

    @Test
    public void connectsOnStart() throws Exception {
        startServer(3000);
        prefs().edit().putBoolean("do_connectonstart", true).putString("do_server", "127.0.0.1:" + port).commit();
        restart();
        assertEquals("127.0.0.1:" + port, app.serverField.getText().toString());
        // In the first 900 ms no HELLO arrives, so the connect on start is delayed rather than
        // immediate.
        host.run(900);
        assertEquals(0, hellos());
        assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
    }

    @Test
    public void vuDataIsBroadcastForTheCompanionApp() throws Exception {
        // The VU broadcasts are sent only when this companion activity is installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.draravio.musicvu", "com.draravio.musicvu.MusicVU"));
        startServer(3000);
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> broadcast("com.draravio.custom.intent.action.VUDATA") != null, 5000));
        int[] data = broadcast("com.draravio.custom.intent.action.VUDATA").getIntArrayExtra("data");
        // Only the first three values of the array are checked.
        assertEquals(Arrays.asList(1, 2, 698), Arrays.asList(data[0], data[1], data[2]));
    }

    @Test
    public void theServiceRunsInTheForegroundAndLocksFollowTheStream() throws Exception {
        // The service is in the foreground from start, with notification id 1 and a channel named
        // after the package.
        assertEquals(1, shadowOf(host.serviceController.get()).getLastForegroundNotificationId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getPackageName()));
        // A 500 ms WAV lets the stream end soon, so the locks can be followed after it ends.
        startServer(500);
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
        assertTrue(app.partialWakeLock.isHeld());
        assertTrue(app.wl.isHeld());
        assertTrue(host.runUntil(() -> serverSaid("client left"), 3000));
        host.run(1500);
        // The partial wake lock is still held 1.5 s after the server saw the client leave. Both
        // locks go within the next 2.5 s.
        assertTrue(app.partialWakeLock.isHeld());
        assertTrue(host.runUntil(() -> !app.partialWakeLock.isHeld() && !app.wl.isHeld(), 2500));
    }

    /**
     * The disconnect item is read from the toolbar's menu.
     */
    private android.view.MenuItem disconnectItem() {
        return toolbarMenu().findItem(R.id.menu_disconnect);
    }

    private android.view.Menu toolbarMenu() {
        return ((Toolbar) app.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Every spinner entry is copied in order, including the empty first one.
     */
    private static java.util.List<Object> items(Spinner list) {
        java.util.List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        return items;
    }
}
