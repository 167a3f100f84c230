/*
 * The host's part of Android that Robolectric leaves out, and the app's start:
 *   mvn -q test -Dtest=SoundWireHost -Drun.seconds=5
 * It gives a fresh process's static state, creates SoundWireService and hands its binder to the
 * bind, launches the manifest's launcher activity, then keeps the main looper's clock in step with
 * real time while it forwards each start of SoundWireService to that service and each start of the
 * app's own activities to Robolectric. The tests use it the same way.
 */
package com.draravio.SoundWire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundWireHost {
    private static final Map<Field, Object> processStatics = new HashMap<>();

    public ServiceController<SoundWireService> serviceController;
    public ActivityController<SoundWire> controller;
    public SoundWire app;
    public final List<Activity> screens = new ArrayList<>();
    public final List<Intent> otherStarts = new ArrayList<>();
    private int startId;
    private long clock;

    /** Starts the app as Android would on a launcher tap, in a process of its own. */
    public SoundWire start() throws Exception {
        freshProcess();
        Application application = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + application.getPackageName()
                + "/" + R.raw.soundwire_disconnect_filt), new ShadowMediaPlayer.MediaInfo(400, 0));
        serviceController = Robolectric.buildService(SoundWireService.class).create();
        ShadowApplication host = shadowOf(application);
        host.setComponentNameAndServiceForBindService(new ComponentName(application, SoundWireService.class),
                serviceController.get().onBind(new Intent(application, SoundWireService.class)));
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        controller = Robolectric.buildActivity(SoundWire.class, launch).setup();
        app = controller.get();
        host.getNextStartedService();  // the bind's intent
        clock = System.currentTimeMillis();
        return app;
    }

    /** Runs the host for the given real time. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs the host until the condition holds, for at most the given real time. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
            Thread.sleep(5);
        }
        return true;
    }

    /** Stops any stream and waits until the service's thread is done with it. */
    public void stopStream() throws Exception {
        SoundWire.quitAudioThread = true;
        Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper) f.get(serviceController.get())).idle();
        run(300);
    }

    private void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = host.getNextStartedService()) != null; )
            serviceController.withIntent(i).startCommand(0, ++startId);
        for (Intent i; (i = host.getNextStartedActivity()) != null; ) {
            ComponentName c = i.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName()) && !c.getClassName().equals(SoundWire.class.getName()))
                screens.add(Robolectric.buildActivity(classOf(c), i).setup().get());
            else
                otherStarts.add(i);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(ComponentName c) {
        try {
            return (Class<? extends Activity>) Class.forName(c.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's statics as a new process has them. */
    private static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[] { SoundWire.class, PreferencesFromXml.class })
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (processStatics.containsKey(f)) f.set(null, processStatics.get(f));
                    else processStatics.put(f, f.get(null));
                }
    }

    /** Draws every window of the screen, the activity's first, into a PNG file. */
    public static void screenshot(String path) throws Exception {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        View first = windows.getRootView(windows.getViewRootNames()[0]);
        Bitmap bitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The start: runs the app for run.seconds and leaves a screenshot in target/. */
    @Test
    public void runApp() throws Exception {
        start();
        System.out.println("Title at start: " + app.getTitle());
        run(1000L * Integer.getInteger("run.seconds", 5));
        screenshot("target/screenshot.png");
        System.out.println("Title: " + app.getTitle() + "; server field: " + app.serverField.getText()
                + "; windows: " + String.join(", ", WindowManagerGlobal.getInstance().getViewRootNames())
                + "; screenshot: target/screenshot.png");
    }
}
