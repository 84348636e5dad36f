package com.syvanex.smash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvanex.smash.controllers.LoginActivity;
import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MenuSpinner;
import com.syvanex.smash.controllers.ProgressTransferActivity;
import com.syvanex.smash.controllers.UploadService;
import com.syvanex.smash.models.data.SharedStorage;
import com.syvanex.smash.models.managers.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.StubBackend;

/**
 * Does what Android does for the app and nothing more: starts it from its launcher activity, runs
 * the main looper while the app's own threads talk to the stub backend, and opens the activities
 * the app asks for.
 */
public class AppHost {

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Map<Activity, Activity> startedForResultBy = new HashMap<>();

    public static StubBackend startBackend() throws IOException {
        StubBackend backend = new StubBackend(0, new File("stubs"));
        backend.start();
        Config.NEAREST_REGION_API_ENDPOINT = backend.discoveryUrl();
        Config.DISCOVERY_ENDPOINT_WITH_REGION = backend.regionalDiscoveryUrl();
        // the network check of UploaderManager asks a public host: the stub answers it, as the JVM's proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(URI.create(backend.discoveryUrl()).getPort()));
        // the main screen's info bubble bounces forever: frames must not advance the clock alone
        ShadowChoreographer.setPaused(true);
        // a new run of the app: no receiver of an earlier test's screens or service is left
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the last run started in other apps is not this launch's
        }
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

    /** The activity destroyed and created again from its saved state, as on rotation. */
    public static Activity recreate(Activity activity) throws InterruptedException {
        Bundle state = new Bundle();
        controllers.remove(activity).pause().saveInstanceState(state).stop().destroy();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
        controllers.put(controller.get(), controller);
        idle(300);
        return controller.get();
    }

    /** The screen turned off and on again over the activity. */
    public static void pauseAndResume(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    /** The activity the app started from below, opened over it. */
    public static Activity openNextOver(Activity below) throws Exception {
        ShadowActivity.IntentForResult forResult = shadowOf(below).peekNextStartedActivityForResult();
        Intent next = nextStartedActivity();
        controllers.get(below).pause().stop();
        Activity top = open(next);
        if (forResult != null && forResult.intent.filterEquals(next)) startedForResultBy.put(top, below);
        return top;
    }

    /** Once the activity on top has finished, the one below comes back. */
    public static void back(Activity top, Activity below) throws Exception {
        for (int i = 0; i < 100 && !top.isFinishing(); i++) idle(100);
        controllers.get(top).pause().stop().destroy();
        if (startedForResultBy.remove(top) == below) {
            shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        }
        controllers.get(below).restart().resume();
        idle(300);
    }

    /** What the user answers when the app asks for permissions, if it does: yes to all. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** The user picks these files in the chooser the app opened. */
    public static void answerChooser(Activity activity, Uri... uris) throws InterruptedException {
        Intent chooser = nextStartedActivity();
        if (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) throw new AssertionError("no chooser: " + chooser);
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
    }

    /** The upload service, created with its binder ready for when the app starts and binds it. */
    public static ServiceController<UploadService> prepareService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UploadService> service =
                Robolectric.buildService(UploadService.class, new Intent(app, UploadService.class)).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
                service.get().onBind(null));
        return service;
    }

    /** Hands the start the app asked for to the service, as Android does before the binding. */
    public static void deliverStart(ServiceController<UploadService> service) {
        if (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() == null) {
            throw new AssertionError("the app started no service");
        }
        service.startCommand(0, 1);
    }

    /** Runs the upload the app started, with the progress screen it opened over from, to its end. */
    public static ProgressTransferActivity finishUpload(ServiceController<UploadService> service, Activity from) throws Exception {
        ProgressTransferActivity progress = openProgress(service, from);
        awaitLink();
        return progress;
    }

    public static ProgressTransferActivity openProgress(ServiceController<UploadService> service, Activity from) throws Exception {
        deliverStart(service);
        return (ProgressTransferActivity) openNextOver(from);
    }

    /** Until the app has saved the link of the transfer that ended. */
    public static void awaitLink() throws InterruptedException {
        SharedPreferences prefs = SharedStorage.getPrivateShared(RuntimeEnvironment.getApplication());
        idleUntil(() -> SharedStorage.getLastSmashURL(prefs) != null, 30_000);
        idle(3000);
    }

    /** Runs the main looper until done holds, for at most ms milliseconds of real time. */
    public static void idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) idle(100);
        if (!done.getAsBoolean()) throw new AssertionError("still waiting after " + ms + " ms");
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

    /** Login from the menu's first item, the form filled in and sent; back on main once it closes. */
    public static LoginActivity signIn(MainActivity main, String email, String password) throws Exception {
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(0);
        LoginActivity login = (LoginActivity) openNextOver(main);
        ((EditText) login.findViewById(R.id.txt_emailAdress)).setText(email);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10_000);
        if (login.isFinishing()) {
            back(login, main);
            idle(1000);
        }
        return login;
    }

    public static List<String> menuItems(MainActivity main) {
        SpinnerAdapter adapter = ((MenuSpinner) main.findViewById(R.id.menu_spinner)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }
}
