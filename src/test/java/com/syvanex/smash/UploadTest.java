/*
 * Runs the whole upload path end to end under Robolectric. Each test starts a fresh stub backend,
 * feeds files into MainActivity (through the send button and the file chooser, or through a share
 * intent), lets UploadService run, and then checks the result on the backend, the screens and the
 * notifications. The helpers build on each other: pick and the share tests end in
 * AppHost.finishUpload, then lastLink reads the stored link and assertUploaded takes the transfer
 * id from it to compare files byte for byte. The backend records each request line in
 * transferBodies, which transferRequest and several tests search.
 */
package com.syvanex.smash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MenuSpinner;
import com.syvanex.smash.controllers.ProgressTransferActivity;
import com.syvanex.smash.controllers.UploadService;
import com.syvanex.smash.controllers.fragments.ImportBottomDialogFragment;
import com.syvanex.smash.models.data.SharedStorage;
import com.syvanex.smash.models.managers.UploaderManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import okhttp3.OkHttpClient;
import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private StubBackend backend;
    private MainActivity main;
    private ServiceController<UploadService> service;
    /**
     * Each test instance writes both files again into the app's files directory. The big one spans
     * several 64 KiB parts and the small one fits in a single part.
     */
    private final File big = file("video.bin", 300_000);
    private final File small = file("notes.txt", 12);

    /**
     * Writes size pseudo-random bytes to name under the app's files directory and returns the
     * file. Seeding Random with the size makes the content repeatable, so two files of the same
     * size get identical bytes. A write failure is rethrown unchecked so field initialisers can
     * call this.
     */
    private static File file(String name, int size) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        try {
            Files.write(file.toPath(), content);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    @Before
    public void startBackend() throws Exception {
        backend = AppHost.startBackend();
        // Parts are 65,536 bytes here, so the 300,000-byte file needs 5 parts (4 full ones plus
        // 37,856 bytes), while each of the small files needs one.
        backend.chunkSize = 64 * 1024;
        // Registers the provider that serves the test files as content URIs; both chooser answers
        // and share intents carry those URIs.
        Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.AUTHORITY);
        service = AppHost.prepareService();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Reads the link stored once a transfer ends. It is null until then, and the polling in the
     * first test waits on exactly that.
     */
    private String lastLink() {
        return SharedStorage.getLastSmashURL(SharedStorage.getPrivateShared(RuntimeEnvironment.getApplication()));
    }

    private void assertUploaded(File... files) throws Exception {
        // The transfer id is the link's last path segment, so a link ending in /abc gives abc. The
        // lock check and every download use that key.
        String transferId = Uri.parse(lastLink()).getLastPathSegment();
        assertTrue(backend.isLocked(transferId));
        for (File file : files) {
            // Each file is downloaded back under its own name and must match its source byte for
            // byte, so a dropped, duplicated or misordered part fails here.
            assertArrayEquals(Files.readAllBytes(file.toPath()), backend.download(transferId, file.getName()));
        }
    }

    /**
     * Runs the picker path: tap the send button, grant the permission request it raises, answer
     * the chooser with content URIs for the files, then let the upload finish and return its
     * progress screen. Granting comes before the chooser answer because the picker only opens once
     * reading is granted.
     */
    private ProgressTransferActivity pick(File... files) throws Exception {
        main.findViewById(R.id.smashButton).performClick();
        AppHost.grantRequestedPermissions(main);
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) uris[i] = FilesProvider.uriOf(files[i]);
        AppHost.answerChooser(main, uris);
        return AppHost.finishUpload(service, main);
    }

    /**
     * Finds the first recorded POST whose path ends in /transfer and parses its JSON body, taken
     * from the first brace of the line onward. If no such request exists, the test fails.
     */
    private JSONObject transferRequest() throws Exception {
        for (String line : backend.transferBodies) {
            // A request line splits on spaces into method, path and the rest, so index 1 is the
            // path.
            if (line.startsWith("POST ") && line.split(" ")[1].endsWith("/transfer")) {
                return new JSONObject(line.substring(line.indexOf('{')));
            }
        }
        throw new AssertionError("no transfer created");
    }

    @Test
    public void pickedFilesAreUploadedInBatchesOfPartsAndAssembledByteForByte() throws Exception {
        main = (MainActivity) AppHost.launch();
        // Each part answer is held back 300 ms, which keeps the upload running long enough for its
        // progress notification to be seen while polling.
        backend.partUploadMillis = 300;
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array so the lambda below can set it. Once true it stays true, since the
        // notification may already be gone by the time the link exists.
        boolean[] progressNotified = {false};
        main.findViewById(R.id.smashButton).performClick();
        AppHost.grantRequestedPermissions(main);
        AppHost.answerChooser(main, FilesProvider.uriOf(big), FilesProvider.uriOf(small));
        // Starting the service by hand lets the foreground notification be checked before the
        // progress screen opens.
        AppHost.deliverStart(service);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());
        ProgressTransferActivity progress = (ProgressTransferActivity) AppHost.openNextOver(main);
        // Polls for up to 30 seconds until the link is stored, looking for the notification with
        // id 2 on every round.
        AppHost.idleUntil(() -> {
            progressNotified[0] |= shadowOf(notifications).getNotification(2) != null;
            return lastLink() != null;
        }, 30_000);
        // The extra idle time lets the service stop itself and the progress screen reach its final
        // state before the checks.
        AppHost.idle(3000);

        assertUploaded(big, small);
        for (OkHttpClient client : new OkHttpClient[]{UploaderManager.getInstance().getOkHttpClient(), UploaderManager.getInstance().getOkHttpUploaderClient()}) {
            // every answer was closed: no connection is left held by a finished call
            assertEquals(client.connectionPool().connectionCount(), client.connectionPool().idleConnectionCount());
        }
        // 5 parts of 64 KiB at most, asked for 3 at a time
        ArrayList<String> partRequests = new ArrayList<>();
        for (String line : backend.transferBodies) {
            if (line.contains("/parts ")) partRequests.add(line.substring(line.indexOf('{')));
        }
        // containsAll checks inclusion, not order. The big file's parts must come as {1,2,3} then
        // {4,5}, and the small file's as {1}, in whatever order those batches arrived.
        assertTrue(partRequests.containsAll(Arrays.asList("{\"parts\":[{\"id\":1},{\"id\":2},{\"id\":3}]}",
                "{\"parts\":[{\"id\":4},{\"id\":5}]}", "{\"parts\":[{\"id\":1}]}")));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(progressNotified[0]);
        assertEquals(progress.getString(R.string.transfer_ended), ((TextView) progress.findViewById(R.id.transferStateTextView)).getText());
        // Both picked files count as ready, and the percentage reads exactly 100 at the end.
        assertEquals("2 of 2 files ready", ((TextView) progress.findViewById(R.id.filesReadyForUploadTextView)).getText());
        assertEquals("100", ((TextView) progress.findViewById(R.id.progressPercentTextView)).getText());

        View share = progress.findViewById(R.id.shareButton);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent chooser = AppHost.nextStartedActivity();
        // The share chooser wraps an inner intent whose EXTRA_TEXT must be the stored link.
        assertEquals(lastLink(), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreFilesThanParallelSlotsAllGetUploaded() throws Exception {
        main = (MainActivity) AppHost.launch();
        // Five files of 10 to 50 bytes, each a single part, with each size also seeding different
        // content.
        File[] files = {file("a.txt", 10), file("b.txt", 20), file("c.txt", 30), file("d.txt", 40), file("e.txt", 50)};
        pick(files);
        assertUploaded(files);
    }

    @Test
    public void aSharedStreamIsUploadedFromAColdStart() throws Exception {
        // Opening MainActivity with a send intent is the cold start: no button and no chooser,
        // only the permission grant before the upload.
        main = (MainActivity) AppHost.open(shareOf(big));
        AppHost.grantRequestedPermissions(main);
        AppHost.finishUpload(service, main);
        assertUploaded(big);
    }

    @Test
    public void multipleSharedStreamsAreUploadedTogether() throws Exception {
        // Both URIs travel together as one ArrayList under EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(FilesProvider.uriOf(big), FilesProvider.uriOf(small))))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        main = (MainActivity) AppHost.open(send);
        AppHost.grantRequestedPermissions(main);
        AppHost.finishUpload(service, main);
        assertUploaded(big, small);
    }

    /**
     * Builds a single-file send intent aimed at MainActivity that carries the file's content URI.
     */
    private Intent shareOf(File file) {
        return new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, FilesProvider.uriOf(file))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** The file shared from a cold start and sent, its progress screen closed at the end. */
    private void shareUntilSentAndClosed(File file) throws Exception {
        main = (MainActivity) AppHost.open(shareOf(file));
        AppHost.grantRequestedPermissions(main);
        ProgressTransferActivity progress = AppHost.finishUpload(service, main);
        // Closing the progress screen and going back leaves MainActivity in front for the steps
        // that follow.
        progress.findViewById(R.id.closeTransferImageButton).performClick();
        AppHost.back(progress, main);
    }

    @Test
    public void afterAShareTheSendButtonOpensThePickerOnceReadingIsGranted() throws Exception {
        shareUntilSentAndClosed(small);

        main.findViewById(R.id.smashButton).performClick();
        AppHost.grantRequestedPermissions(main);
        // The chooser launch is only looked for after a short idle.
        AppHost.idle(300);
        Intent chooser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    @Test
    public void aShareWhoseReadingIsDeniedSaysSoAndAsksNoMore() throws Exception {
        main = (MainActivity) AppHost.open(shareOf(small));
        // Keeps the request the share raised; any later ask would replace it as the last one.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Answers that request with two denials.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The same request object is still the last one, so the denial led to no new permission
        // request.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(main.getString(R.string.storage_access_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aRecreatedShareScreenDoesNotSendItsFilesAgain() throws Exception {
        shareUntilSentAndClosed(small);
        // Drains every queued service start, so the check after recreate only sees starts that the
        // recreation itself causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the start of the first upload
        }

        AppHost.recreate(main);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Exactly one transfer creation reached the backend across both lives of the screen.
        assertEquals(1, backend.transferBodies.stream().filter(line -> line.startsWith("POST /eu-west-3/transfer/transfer ")).count());
    }

    @Test
    public void aDriveFileIsRefusedWithItsDialogAndNothingIsSent() throws Exception {
        // A content URI from an outside provider rather than the test provider, which the app
        // answers with its not-supported dialog.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.google.android.apps.docs.storage/document/42"))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        main = (MainActivity) AppHost.open(send);
        AppHost.grantRequestedPermissions(main);
        // The idle gives the rejection dialog time to appear.
        AppHost.idle(1000);

        assertEquals(main.getString(R.string.error_provider_not_supported_description),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Not even a transfer creation reached the backend.
        assertTrue(backend.transferBodies.isEmpty());
    }

    @Test
    public void theMenuSharesTheLastLinkOnceTheProgressScreenIsClosed() throws Exception {
        main = (MainActivity) AppHost.launch();
        ProgressTransferActivity progress = pick(small);
        progress.findViewById(R.id.closeTransferImageButton).performClick();
        AppHost.back(progress, main);

        // Index 1 in this list is "Share last link", which the selection below triggers.
        assertEquals(Arrays.asList("Log in", "Share last link", "Rate the app"), AppHost.menuItems(main));
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(1);
        Intent chooser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(lastLink(), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSourceSheetOffersTwoEntriesAndFilesOpensThePicker() throws Exception {
        main = (MainActivity) AppHost.launch();
        // Granting up front lets the files entry open the picker with no permission request in
        // between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.permissions());
        ImportBottomDialogFragment.newInstance().show(main.getSupportFragmentManager(), ImportBottomDialogFragment.TAG);
        // The idle lets the fragment transaction commit, so the sheet's view exists for lookup.
        AppHost.idle(500);
        View sheet = ((ImportBottomDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ImportBottomDialogFragment.TAG)).getView();

        assertEquals(main.getString(R.string.import_medias), ((TextView) sheet.findViewById(R.id.txt_import_medias)).getText());
        sheet.findViewById(R.id.lb_import_files).performClick();
        Intent chooser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    @Test
    public void anAnonymousTransferCarriesTheManagedSettings() throws Exception {
        main = (MainActivity) AppHost.launch();
        pick(small);
        JSONObject transfer = transferRequest();
        // An anonymous transfer is created first, under the eu-west-3 transfer path with no team
        // segment.
        assertTrue(backend.transferBodies.get(0).startsWith("POST /eu-west-3/transfer/transfer "));
        // With no team, the logo comes from the managed customization.
        assertEquals(assets() + "managed-logo.png", transfer.getJSONObject("customization").getString("logo"));
        assertEquals("promo-en", transfer.getJSONObject("promotion").getString("id"));
        // An anonymous transfer carries no domain field at all.
        assertFalse(transfer.has("domain"));
    }

    @Test
    public void aSignedInTransferGoesToTheTeamWithTheDomainSettings() throws Exception {
        main = (MainActivity) AppHost.launch();
        AppHost.signIn(main, "ada@example.org", "correct-horse");
        pick(small);
        JSONObject transfer = transferRequest();
        // Signed in, the creation goes to the team's own path, with the domain settings in the
        // body.
        assertTrue(backend.transferBodies.get(0).startsWith("POST /us-east-1/transfer/team/team-ada/transfer "));
        assertEquals("ada-studio.example", transfer.getString("domain"));
        assertEquals("Full", transfer.getString("preview"));
        // 14 × 24 × 3600 = 1,209,600, i.e. fourteen days counted in seconds.
        assertEquals(14 * 24 * 3600, transfer.getInt("availabilityDuration"));
        assertEquals(assets() + "logo.png", transfer.getJSONObject("customization").getString("logo"));
        assertEquals(assets() + "background.png", transfer.getJSONObject("customization").getString("background"));
        assertEquals("promo-ada-en", transfer.getJSONObject("promotion").getString("id"));
        // The team route still delivers the file intact.
        assertUploaded(small);
    }

    /**
     * Derives the assets base from the discovery URL by replacing the
     * discovery/namespace/public/services path with assets/. This way the expected asset URLs
     * follow whatever port the stub got.
     */
    private String assets() {
        return backend.discoveryUrl().replace("discovery/namespace/public/services", "assets/");
    }
}
