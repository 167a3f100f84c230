/*
 * The rules, branches and error paths that the jobs rest on, related cases grouped, through the
 * app as SoundWireHost joins it.
 */
package com.draravio.SoundWire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Each test drives one rule of the app from outside, through preference writes, taps, menu clicks
 * or calls on the activity. It then checks what follows: stored values, toasts, dialogs, the
 * chosen output path and what the server logs. Several related cases are run in sequence on one
 * app instance. Some tests depend on the order of their steps, because each step leaves state that
 * the next one uses.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends HostedTest {
    @Test
    public void invalidSettingsRevertToTheirDefaults() {
        String[][] cases = {  // key, written, kept, toast
            { "do_buffersize", "big", "131072", "An invalid buffer size setting was encountered, reverting to default" },
            { "do_buffersize_ms", "9000", "8000", "Audio buffer too large, using maximum size 8000 ms" },
            { "do_buffersize_ms", "0", "743", "An invalid audio buffer size setting was encountered, reverting to default 743 ms" },
            { "do_port", "65536", "59010", "An invalid port number was entered, reverting to default" },
            { "do_nativeaudio", "3", "2", "An invalid native audio setting was encountered, reverting to default" },
        };
        // Each invalid value is reverted as soon as it is committed. The stored value and the
        // toast are checked case by case, and the key or message is passed as the failure text.
        for (String[] c : cases) {
            prefs().edit().putString(c[0], c[1]).commit();
            assertEquals(c[0], c[2], prefs().getString(c[0], null));
            assertTrue(c[3], ShadowToast.showedToast(c[3]));
        }
        // Reverting also resets the fields the app keeps in memory, not only the stored strings.
        assertEquals(59010, app.port);
        assertEquals(2, SoundWire.nativeAudioMode);
        // Zero is accepted as a port, unlike 65536, and is taken over in memory as written.
        prefs().edit().putString("do_port", "0").commit();
        assertEquals(0, app.port);
    }

    @Test
    public void bufferSizesConvertAndRiseToTheMinimum() throws Exception {
        prefs().edit().putString("do_buffersize", "65536").commit();
        // A buffer given in bytes is stored in milliseconds as well. Converted back, it comes to
        // slightly more than the 65536 bytes written.
        assertEquals("372", prefs().getString("do_buffersize_ms", null));
        assertEquals(65624, app.bufferSizeBytesFromMs);
        // In pro mode the millisecond setting is used. A 20 ms request on native output is too
        // small.
        prefs().edit().putBoolean("do_promode", true).putString("do_buffersize_ms", "20").putString("do_nativeaudio", "1").commit();
        startServer(2000);
        connectTo("127.0.0.1:" + port);
        // The raised size is reported in milliseconds here, where the native test reports it in k.
        assertTrue(ShadowToast.showedToast("Requested buffer 20 ms not allowed by Android device, increased to 40 ms"));
        assertEquals(7032, app.bufferSizeBytesFromMs);
        assertTrue(host.runUntil(() -> serverSaid("buffer=7032"), 5000));
        // The latency line starts showing buffer readings while the stream plays.
        assertTrue(host.runUntil(() -> app.bufPosView.getText().toString().startsWith("Buffer latency:  "), 3000));
    }

    @Test
    public void proModeShowsTheLatencyLineAndBitRate5WarnsOverSettings() throws Exception {
        // The settings screen is opened first so that the warning dialog can be checked against it
        // below.
        shadowOf(app).clickMenuItem(R.id.menu_settings);
        host.run(50);
        assertEquals(View.GONE, app.bufPosView.getVisibility());
        prefs().edit().putBoolean("do_promode", true).commit();
        assertEquals(View.VISIBLE, app.bufPosView.getVisibility());
        assertEquals(text(R.string.promode_change), ShadowToast.getTextOfLatestToast());
        // These arguments are shown as a latency of 115 ms once queued work has run.
        app.setBufPosDisplay(17640, 1, 1, 2);
        host.run(50);
        assertEquals("Buffer latency:  115 ms", app.bufPosView.getText().toString());
        prefs().edit().putString("do_bitrate", "5").commit();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.warning_voice_quality), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        Context shownOver = warning.getContext();
        while (!(shownOver instanceof Activity)) shownOver = ((ContextWrapper) shownOver).getBaseContext();
        // The bit-rate warning opens over the settings screen, not over the main activity.
        assertEquals(host.screens.get(0), shownOver);
        prefs().edit().putBoolean("do_promode", false).commit();
        assertEquals(View.GONE, app.bufPosView.getVisibility());
    }

    @Test
    public void nativeAudioListShowsSummariesAndTheSavedEntry() throws Exception {
        shadowOf(app).clickMenuItem(R.id.menu_settings);
        host.run(50);
        PreferencesFromXml screen = (PreferencesFromXml) host.screens.get(0);
        ListView rows = screen.getListView();
        PreferenceScreen all = screen.getPreferenceScreen();
        // The list row that holds the native audio preference is found, then clicked through the
        // preference screen as a tap would be.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) == screen.findPreference("do_nativeaudio"))
                all.onItemClick(rows, null, i, i);
        // Opening the choice list shows this toast first.
        assertEquals(text(R.string.msg_nativeaudio_no_ll), ShadowToast.getTextOfLatestToast());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = list.getAdapter();
        String[] summaries = app.getResources().getStringArray(R.array.nativeaudio_summaries);
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(summaries[i], ((TextView) row.findViewById(R.id.summary)).getText().toString());
            // Each row shows its summary from the resource array. Only the row of the saved entry,
            // 2, is checked.
            assertEquals(i == 2, ((CheckedTextView) row.findViewById(R.id.entry)).isChecked());
        }
    }

    @Test
    public void recentServersKeepFourNewestFirstWithoutRepeats() throws Exception {
        startServer(5000);
        // Comma, space and colon spellings are stored as separate servers. The last entry repeats
        // the second.
        String[] servers = { "127.0.0.1:" + port, "localhost:" + port, "127.0.0.1," + port, "localhost," + port,
                "127.0.0.1 :" + port, "localhost:" + port };
        for (String server : servers) {
            connectTo(server);
            assertTrue(server, host.runUntil(() -> SoundWire.connected, 5000));
            host.stopStream();
        }
        // Only four entries are kept, newest first. The repeated server is moved to the front
        // rather than added twice, which pushes out the oldest.
        assertEquals(Arrays.asList(servers[5], servers[4], servers[3], servers[2]), saved());
        app.findViewById(R.id.serverList).performLongClick();
        // Clearing blanks all four slots.
        assertEquals(Arrays.asList("", "", "", ""), saved());
    }

    @Test
    public void errorsWaitWhilePausedAndNoticesGetDialogs() throws Exception {
        // While the activity is paused, errors are held back and no toast is shown.
        host.controller.pause();
        int toasts = ShadowToast.shownToastCount();
        app.showError(50);
        app.showError(13);
        app.showError(14);
        assertEquals(toasts, ShadowToast.shownToastCount());
        host.controller.resume();
        // On resume the held errors are shown, and this toast is the last of them.
        assertEquals(text(R.string.ERR_ENET_HOST_CONNECT), ShadowToast.getTextOfLatestToast());
        prefs().edit().putBoolean("do_compression", true).commit();
        // This error brings a dialog instead of a toast. About 250 ms later, compression is
        // switched off in the preferences.
        app.showError(30);
        assertEquals(text(R.string.ERR_TRIAL_TIMEOUT), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        host.run(250);
        assertFalse(prefs().getBoolean("do_compression", true));
        app.showError(7);
        // An unrecognised code is shown with its number after the generic text.
        assertEquals(text(R.string.unknown_error_code) + " 7", ShadowToast.getTextOfLatestToast());
        SoundWire.licensed = false;
        connectTo("127.0.0.1:1");
        assertEquals(text(R.string.ERR_APP_UNLICENSED), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A connect refused by the licence check leaves the button enabled.
        assertTrue(app.connectButton.isEnabled());
    }

    @Test
    public void autoReconnectStopsAfterTenAttemptsButRetriesError15() throws Exception {
        prefs().edit().putBoolean("do_autoreconnect", true).commit();
        startServer(300);
        // A count above ten means no further automatic retries once the 300 ms stream ends.
        SoundWire.reconnectAttempts = 11;
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> serverSaid("client left"), 5000));
        host.run(2500);
        assertEquals(1, hellos());
        // The count is reset to zero even though no retry was made.
        assertEquals(0, SoundWire.reconnectAttempts);
        // The server is stopped and its log cleared, so that the next connection gets no answer
        // and the earlier HELLO no longer counts.
        server.destroy();
        server.waitFor();
        serverOutput.clear();
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> app.lastError == 15, 8000));
        // A new server is started on the same port, since a non-zero port is kept. The retry of
        // error 15 then connects by itself.
        startServer(3000);
        assertTrue(host.runUntil(() -> SoundWire.connected, 8000));
        assertEquals(0, SoundWire.reconnectAttempts);
    }

    @Test
    public void aSettingChangedWhilePlayingRestartsTheStreamOrAsks() throws Exception {
        startServer(8000);
        connectTo("127.0.0.1:" + port);
        assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
        prefs().edit().putString("do_bitrate", "3").commit();
        // With the default setting, a changed bit rate restarts the stream, which shows as a
        // second HELLO.
        assertTrue(host.runUntil(() -> hellos() == 2, 6000));
        prefs().edit().putBoolean("do_autoreconnectsettingschange", false).commit();
        prefs().edit().putString("do_bitrate", "4").commit();
        // With that setting off, the app only advises a manual reconnect, and no new HELLO
        // follows.
        assertEquals(text(R.string.disconnect_reconnect), ShadowToast.getTextOfLatestToast());
        host.run(2500);
        assertEquals(2, hellos());
    }

    @Test
    public void wifiWarnsOfAWeakSignalAndOfWifiOff() throws Exception {
        WifiManager wifi = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        // Half signal strength is enough to trigger the weak-signal warning on connect.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        startServer(3000);
        connectTo("127.0.0.1:" + port);
        assertEquals(text(R.string.WARNING_WIFI_SIGNAL), ShadowToast.getTextOfLatestToast());
        host.stopStream();
        wifi.setWifiEnabled(false);
        // Nobody listens on the next port, so the connection keeps trying while wifi is off.
        connectTo("127.0.0.1:" + (port + 1));
        host.run(1500);
        // The wifi-off warning comes after more than 1.5 s and before 2.1 s.
        assertFalse(ShadowToast.showedToast(text(R.string.WARNING_WIFI_DISABLE)));
        host.run(600);
        assertEquals(text(R.string.WARNING_WIFI_DISABLE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPortSuffixOutOfRangeStaysPartOfTheName() throws Exception {
        // A suffix above 65535 is not taken as a port, so the whole text is looked up as a host
        // name and the lookup fails.
        connectTo("127.0.0.1:65536");
        assertTrue(host.runUntil(() -> ShadowToast.showedToast(text(R.string.ERR_ENET_SERVER_LOOKUP)), 8000));
    }

    @Test
    public void outputPathFollowsTheNativeAudioMode() throws Exception {
        startServer(5000);
        // Each case gives the native mode, the buffer in bytes and whether native output is
        // expected. Mode 0 always uses the AudioTrack; mode 2 uses native output only with the
        // smaller buffer.
        Object[][] cases = { { "0", "16384", false }, { "2", "16384", true }, { "2", "131072", false } };
        for (Object[] c : cases) {
            prefs().edit().putString("do_nativeaudio", (String) c[0]).putString("do_buffersize", (String) c[1]).commit();
            connectTo("127.0.0.1:" + port);
            assertEquals(Arrays.toString(c), c[2], SoundWire.nativeAudioInUse);
            assertEquals((boolean) c[2], app.at == null);
            assertTrue(host.runUntil(() -> SoundWire.connected, 5000));
            host.stopStream();
        }
        // At least one case falls back from native output and says so with this toast.
        assertTrue(ShadowToast.showedToast(text(R.string.msg_nativeaudio_not_in_use)));
    }

    @Test
    public void nativeSessionIsTheMiddleOfTheGapBetweenProbes() {
        // The first probe records its id as the preliminary one.
        app.determineAudioSessionId(0);
        for (int i = 0; i < 3; i++) newTrack();
        app.determineAudioSessionId(1);
        // Three tracks take the ids between the two probes, and the middle id, two above the
        // preliminary, is chosen.
        assertEquals(app.preliminarySessionId + 2, app.audioSessionId);
        app.audioSessionId = 0;
        // With no track between the probes, the session stays 0.
        app.determineAudioSessionId(0);
        app.determineAudioSessionId(1);
        assertEquals(0, app.audioSessionId);
        // Without a preliminary id no session is derived, even when a track was made in between.
        app.preliminarySessionId = 0;
        newTrack();
        app.determineAudioSessionId(1);
        assertEquals(0, app.audioSessionId);
    }

    /**
     * Each new track takes the next id from the AudioSessions shadow.
     */
    private static void newTrack() {
        new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 8192,
                AudioTrack.MODE_STREAM);
    }

    /**
     * These are the four stored server slots, newest first.
     */
    private List<String> saved() {
        return Arrays.asList(prefs().getString("do_server", null), prefs().getString("do_server1", null),
                prefs().getString("do_server2", null), prefs().getString("do_server3", null));
    }
}
