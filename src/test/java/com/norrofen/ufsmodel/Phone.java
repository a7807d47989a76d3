/*
 * Test helpers shared by every Robolectric test and by Start. The setup calls come first: install
 * points the app at the bundled adb, listen, paired and write shape what the phone reports, then
 * launch builds the launcher activity. After that, advertise feeds running NSD scans, tap and
 * tapAndWait act on the screen, and find and screen read it back. All waiting goes through the
 * main looper via idle and until, because nothing posted there runs unless the test advances it.
 */
package com.norrofen.ufsmodel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the host (installing stubs/libadb.so as Android's installer would), the phone
 * ($HOME/phone/ files, the wireless-debugging switch, NSD advertisements) and the user's eyes and
 * fingers, for the tests and the start.
 */
final class Phone {
    private Phone() {}

    static Application app() {
        // Every file, setting and system service used here goes through this application, which
        // Robolectric builds anew for each test.
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the bundled adb where the installer extracts native libraries. */
    static void install() {
        // The path is resolved against the working directory, so tests must run from the directory
        // that holds stubs.
        app().getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
    }

    /** Launches the app through the manifest's launcher intent, with the warm-up run. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Resolving the class from the launcher intent keeps the tests on whichever activity the
        // manifest marks as the launcher.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and becoming visible. The idle
        // that follows runs what it posted during one second of looper time.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launcher).setup();
        idle(1000);
        return c;
    }

    /** Writes a file of the phone under $HOME/phone/. */
    static void write(String name, String text) throws Exception {
        File f = new File(app().getFilesDir(), "phone/" + name);
        // mkdirs creates nested directories for names such as adb/paired or
        // sys/block/sda/device/model, and Files.write replaces any earlier content.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Wireless debugging on, listening on {@code port}. */
    static void listen(int port) throws Exception {
        // ReadTest sets this back to 0 and deletes the connect file to turn wireless debugging
        // off.
        Settings.Global.putInt(app().getContentResolver(), "adb_wifi_enabled", 1);
        write("connect", String.valueOf(port));
    }

    /** This adb has paired with the phone before. */
    static void paired() throws Exception {
        // The file is left empty. ReadTest shows that its presence alone decides between an
        // authorised and an unauthorised device.
        write("adb/paired", "");
    }

    /** The phone advertises {@code type} on {@code port} to every running NSD scan for it. */
    static void advertise(String type, int port) {
        NsdManager nsd = (NsdManager) app().getSystemService(Context.NSD_SERVICE);
        // Only listeners of scans already registered for this type are told about the service.
        for (NsdManager.DiscoveryListener l : shadowOf(nsd).getDiscoveryListeners(type)) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName("adb-phone");
            info.setServiceType(type);
            info.setPort(port);
            l.onServiceFound(info);
        }
    }

    static void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs everything due by then. This is
        // how delayed timers such as the five-minute search limit fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drives the main looper while workers run, until {@code done} holds (or 30 s pass). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The deadline uses the wall clock because workers run on real threads. Timing out does
        // not fail the test, so the caller's next assertion reports the problem.
        long end = System.currentTimeMillis() + 30000;
        idle(10);
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives worker threads real time to progress. Each idle(200) also moves
            // looper time on, so looper timers advance while waiting.
            Thread.sleep(20);
            idle(200);
        }
        // A final idle runs whatever the worker posted just as done turned true.
        idle(10);
    }

    /** Taps {@code label} as a finger would: the touch lands on the first clickable view under it. */
    static void tap(View root, String label) {
        // The loop walks up from the matching text view to the nearest clickable ancestor, so
        // labels inside a clickable row or header still work.
        View v = find(root, label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps {@code label} and waits until the screen's buttons are enabled again. */
    static void tapAndWait(Activity a, String label) throws InterruptedException {
        // The 执  行 button, with its two spaces, is disabled while an action runs, so it becoming
        // enabled again marks the end of the tapped action.
        final TextView exec = find(a.getWindow().getDecorView(), "执  行");
        tap(a.getWindow().getDecorView(), label);
        until(() -> exec.isEnabled());
    }

    /** The TextView showing exactly {@code text}, or the field with that hint, or null. */
    static TextView find(View v, String text) {
        // The search is depth first in child order, so the first match in tree order wins. Hints
        // count too, so empty fields can be found by their hint.
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Every text the view tree shows, one a line. */
    static String screen(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder b) {
        // Invisible and gone subtrees are skipped, so a collapsed section drops out of screen.
        // ReadTest relies on this to check that the log hides.
        if (v.getVisibility() != View.VISIBLE) return;
        // A TextView with empty text still adds an empty line.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), b);
        }
    }
}
