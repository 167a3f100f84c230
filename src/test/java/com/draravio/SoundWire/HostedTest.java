/*
 * What the tests share: the app started through SoundWireHost behind the licence check, the
 * server stand-in on a free port of this machine with a WAV made for the test, and the samples
 * that reach the AudioTrack.
 */
package com.draravio.SoundWire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

public abstract class HostedTest {
    final SoundWireHost host = new SoundWireHost();
    SoundWire app;
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack t, byte[] data, android.media.AudioFormat f) -> {
        synchronized (played) { played.write(data, 0, data.length); }
    };
    Process server;
    final List<String> serverOutput = new CopyOnWriteArrayList<>();
    byte[] wav;
    int port;

    @Before
    public void startApp() throws Exception {
        ShadowAudioTrack.addAudioDataListener(listener);
        app = host.start();
        SoundWire.licensed = true;  // the tests begin behind the licence check, which refused
    }

    @After
    public void stopAll() throws Exception {
        host.stopStream();
        ShadowAudioTrack.removeAudioDataListener(listener);
        if (server != null) server.destroy();
    }

    byte[] played() {
        synchronized (played) { return played.toByteArray(); }
    }

    /** Starts the server stand-in on a free port with a WAV of the given length of a known wave. */
    void startServer(int millis) throws Exception {
        if (port == 0) try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
        wav = new byte[millis * 1764 / 10 / 4 * 4];
        for (int i = 0; i < wav.length; i++) wav[i] = (byte) (i * 7 + i / 256);
        File file = File.createTempFile("stream", ".wav");
        file.deleteOnExit();
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + wav.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(wav.length);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) { out.write(h.array()); out.write(wav); }
        server = new ProcessBuilder("target/native/soundwire-server", "" + port, file.getPath()).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = in.readLine();
        Thread reader = new Thread(() -> { try { for (String l; (l = in.readLine()) != null; ) serverOutput.add(l); } catch (Exception e) { } });
        reader.setDaemon(true);
        reader.start();
        if (first == null || !first.startsWith("listening")) throw new IllegalStateException("server: " + first);
    }

    boolean serverSaid(String text) {
        for (String l : serverOutput) if (l.contains(text)) return true;
        return false;
    }

    /** Types the text into the server field and taps connect. */
    void connectTo(String server) {
        app.serverField.setText(server);
        app.connectButton.performClick();
    }

    /** Runs the action and tells whether the app ended its process with System.exit(0). */
    static boolean endsProcess(Runnable action) {
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause())
                if ("exit 0".equals(t.getMessage())) return true;
            throw e;
        } finally {
            System.setSecurityManager(none);
        }
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the app anew, as after the process ended. */
    void restart() throws Exception {
        app = host.start();
        SoundWire.licensed = true;
    }

    long hellos() {
        return serverOutput.stream().filter(l -> l.startsWith("HELLO")).count();
    }

    String notificationTitle() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The latest broadcast with the action, or null. */
    Intent broadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction())) found = i;
        return found;
    }

    String text(int id) {
        return app.getString(id);
    }

    int drawableOf(android.widget.ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }
}
