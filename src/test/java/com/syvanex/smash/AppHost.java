package com.syvanex.smash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.SpinnerAdapter;

import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MenuSpinner;
import com.syvanex.smash.models.managers.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.StubBackend;

/**
 * Does what Android does for the app and nothing more: starts it from its launcher activity, runs
 * the main looper while the app's own threads talk to the stub backend, and opens the activities
 * the app asks for.
 */
public class AppHost {

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    public static StubBackend startBackend() throws IOException {
        StubBackend backend = new StubBackend(0, new File("stubs"));
        backend.start();
        Config.NEAREST_REGION_API_ENDPOINT = backend.discoveryUrl();
        Config.DISCOVERY_ENDPOINT_WITH_REGION = backend.regionalDiscoveryUrl();
        // the main screen's info bubble bounces forever: frames must not advance the clock alone
        ShadowChoreographer.setPaused(true);
        return backend;
    }

    /** A new process on the same app data: the application is created again. */
    public static void restartProcess() {
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The launcher activity, run until the app starts the next one, which is opened. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        return open(nextStartedActivity());
    }

    public static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle(300);
        return controller.get();
    }

    /** The activity the app started from below, opened over it. */
    public static Activity openNextOver(Activity below) throws Exception {
        Intent next = nextStartedActivity();
        controllers.get(below).pause().stop();
        return open(next);
    }

    /** Once the activity on top has finished, the one below comes back. */
    public static void back(Activity top, Activity below) throws Exception {
        for (int i = 0; i < 100 && !top.isFinishing(); i++) idle(100);
        controllers.get(top).pause().stop().destroy();
        controllers.get(below).restart().resume();
        idle(300);
    }

    public static Intent nextStartedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 300; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            idle(100);
        }
        throw new AssertionError("no activity started");
    }

    /** Runs the main looper for about ms milliseconds of app time, letting other threads work. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    public static List<String> menuItems(MainActivity main) {
        SpinnerAdapter adapter = ((MenuSpinner) main.findViewById(R.id.menu_spinner)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }
}
