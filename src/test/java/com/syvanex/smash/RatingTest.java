/*
 * Robolectric tests of the rate-the-app menu entry and of the rating dialog that follows ended
 * transfers. Before each test the AppRate singleton is cleared by reflection, a stub backend is
 * started and the app is launched to its main screen; the backend is stopped after. One test
 * registers fake apps for view intents to check which target the menu entry opens. The other runs
 * two whole uploads through the upload service and the progress screen and expects the dialog only
 * after the second.
 */
package com.syvanex.smash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MenuSpinner;
import com.syvanex.smash.controllers.ProgressTransferActivity;
import com.syvanex.smash.controllers.UploadService;
import com.syvanex.smash.models.data.SharedStorage;

import com.vorlonsoft.android.rate.AppRate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    private StubBackend backend;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // AppRate keeps one instance, with the context it first got, per process: each test is a new one
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // The field is private, so access must be opened before it can be reset; setting a static
        // field ignores the null receiver.
        singleton.setAccessible(true);
        singleton.set(null, null);
        backend = AppHost.startBackend();
        main = (MainActivity) AppHost.launch();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void theRateItemOpensTheStoreAppOrElseTheWebPage() throws Exception {
        // Makes Robolectric refuse to start activities that nothing resolves, so the outcome
        // depends only on the intents installAppFor has registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.syvanex.smash"));
        // With only the web page resolvable, index 1 of the logged-out menu ["Log in", "Rate the
        // app"], the rate entry, must start the web intent.
        installAppFor(web);
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(1);
        assertEquals(web.getData(), AppHost.nextStartedActivity().getData());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvanex.smash"));
        // Once the store scheme resolves too, the same entry must choose it over the web page.
        installAppFor(store);
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(1);
        assertEquals(store.getData(), AppHost.nextStartedActivity().getData());
    }

    /**
     * Registers a fake activity for exactly this intent; the package name takes the intent's
     * scheme, so the two registered apps differ.
     */
    private void installAppFor(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example." + intent.getScheme();
        app.activityInfo.name = "ViewActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /**
     * Runs one whole transfer, from the send button back to the main screen, in order: permissions
     * are granted before the chooser is answered, and the upload finishes before the close button
     * is clicked.
     */
    private void uploadAndClose() throws Exception {
        SharedStorage.setLastSmashURL(SharedStorage.getPrivateShared(main), null);
        ServiceController<UploadService> service = AppHost.prepareService();
        File note = new File(main.getFilesDir(), "note.txt");
        Files.write(note.toPath(), "note".getBytes());
        // The content provider has to be registered so the chooser's answer, a URI for note.txt,
        // can be opened.
        Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.AUTHORITY);
        main.findViewById(R.id.smashButton).performClick();
        AppHost.grantRequestedPermissions(main);
        AppHost.answerChooser(main, FilesProvider.uriOf(note));
        ProgressTransferActivity progress = AppHost.finishUpload(service, main);
        progress.findViewById(R.id.closeTransferImageButton).performClick();
        AppHost.back(progress, main);
    }

    @Test
    public void theRateDialogShowsAfterTheSecondEndedTransfer() throws Exception {
        uploadAndClose();
        // After one ended transfer no alert dialog has been shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        uploadAndClose();
        // The second ended transfer brings up the rating dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
