/*
 * Robolectric tests that run a real upload through the upload service and check the progress
 * screen's pause, resume and cancel, and how upload failures are shown. Each test gets a new stub
 * backend taking 64 KiB parts and a 600,000-byte file of seeded random bytes, and the app is
 * launched before the test body. startUpload clicks send, grants permissions, answers the chooser
 * with the file's URI and opens the progress screen. assertVideoUploaded downloads the result
 * behind the saved link and compares it byte for byte. Two tests bypass the service and broadcast
 * updates straight to a progress screen opened on its own.
 */
package com.syvanex.smash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.ProgressTransferActivity;
import com.syvanex.smash.controllers.UploadService;
import com.syvanex.smash.models.data.SharedStorage;
import com.syvanex.smash.models.enums.ProgressState;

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
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import stub.StubBackend;

/** The progress screen's controls and the upload's failures, from the send button on. */
@RunWith(RobolectricTestRunner.class)
public class TransferControlTest {

    private StubBackend backend;
    private MainActivity main;
    private ServiceController<UploadService> service;
    private ProgressTransferActivity progress;
    private final File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "video.bin");

    @Before
    public void launch() throws Exception {
        backend = AppHost.startBackend();
        // With 64 KiB parts the file needs ceil(600,000 / 65,536) = 10 parts, the count the etag
        // test builds on.
        backend.chunkSize = 64 * 1024;
        byte[] content = new byte[600_000];
        // A fixed seed yields the same bytes on every run.
        new Random(3).nextBytes(content);
        Files.write(video.toPath(), content);
        Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.AUTHORITY);
        service = AppHost.prepareService();
        main = (MainActivity) AppHost.launch();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void startUpload() throws Exception {
        main.findViewById(R.id.smashButton).performClick();
        AppHost.grantRequestedPermissions(main);
        AppHost.answerChooser(main, FilesProvider.uriOf(video));
        progress = AppHost.openProgress(service, main);
    }

    /**
     * Counts every PUT under /upload/, parts sent again included.
     */
    private long partsReceived() {
        return backend.requests.stream().filter(r -> r.startsWith("PUT /upload/")).count();
    }

    private String text(int id) {
        return String.valueOf(((TextView) progress.findViewById(id)).getText());
    }

    private void assertVideoUploaded() throws Exception {
        // The link's last path segment is taken as the transfer id under which video.bin is
        // downloaded back from the backend.
        String link = SharedStorage.getLastSmashURL(SharedStorage.getPrivateShared(main));
        assertArrayEquals(Files.readAllBytes(video.toPath()), backend.download(Uri.parse(link).getLastPathSegment(), "video.bin"));
    }

    private String errorDialogMessage() throws InterruptedException {
        // Polls up to 40,000 ms for any dialog, then returns its message; it throws if none
        // appeared.
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 40_000);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pauseHoldsThePartsAndResumeSendsTheRest() throws Exception {
        // At 400 ms per part the upload is still running when the pause button is clicked.
        backend.partUploadMillis = 400;
        startUpload();
        AppHost.idleUntil(() -> progress.findViewById(R.id.speedTextView).getVisibility() == View.VISIBLE, 20_000);
        assertTrue(text(R.id.speedTextView).endsWith("/s"));

        progress.findViewById(R.id.pauseButton).performClick();
        // One second lets a part already in flight land; the count taken then must not grow over
        // three more seconds of idle time.
        AppHost.idle(1000);
        long received = partsReceived();
        AppHost.idle(3000);
        assertEquals(received, partsReceived());
        assertEquals(progress.getString(R.string.transfer_pause), text(R.id.transferStateTextView));

        progress.findViewById(R.id.resumeButton).performClick();
        AppHost.awaitLink();
        assertVideoUploaded();
    }

    @Test
    public void cancelAfterItsConfirmationStopsTheServiceAndLeavesTheTransferUnlocked() throws Exception {
        backend.partUploadMillis = 400;
        startUpload();
        AppHost.idleUntil(() -> partsReceived() > 0, 20_000);

        progress.findViewById(R.id.cancelButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(3000);

        assertTrue(progress.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The transfer id is element 2 of the first part PUT split on "/": "PUT /upload/<id>/..."
        // splits into "PUT ", "upload", then the id.
        String transferId = backend.requests.stream().filter(r -> r.startsWith("PUT /upload/")).findFirst().get().split("/")[2];
        assertFalse(backend.isLocked(transferId));
    }

    @Test
    public void serverErrorsPastTheRetriesShowTheirDialogWhoseOkCancels() throws Exception {
        // The transfer POST is set to fail many more times than the client tries, so the client
        // gives up; the test expects 16 attempts in all.
        backend.fail("POST /eu-west-3/transfer/transfer ", 500, 100);
        startUpload();

        assertEquals(progress.getString(R.string.server_side_internal_error), errorDialogMessage());
        assertEquals(16, backend.requests.stream().filter(r -> r.equals("POST /eu-west-3/transfer/transfer")).count());
        // The negative button is the dialog's OK, which cancels and closes the progress screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(500);
        assertTrue(progress.isFinishing());
    }

    @Test
    public void anUnauthorizedAnswerEndsInTheTokenExpiredMessage() throws Exception {
        // A single 401 on the transfer POST is expected to end in the expired-login message, not a
        // retry.
        backend.fail("POST /eu-west-3/transfer/transfer ", 401, 1);
        startUpload();
        assertEquals(progress.getString(R.string.token_expired_need_login), errorDialogMessage());
    }

    @Test
    public void aRefusedTokenAtTheStartOfTheUploadShowsItsDialogAndStopsTheService() throws Exception {
        // A refused token refresh at the start of the upload must both show the expired-login
        // message and make the service stop itself.
        backend.fail("PUT /eu-west-3/iam/token ", 401, 1);
        startUpload();
        assertEquals(progress.getString(R.string.token_expired_need_login), errorDialogMessage());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private void openProgressScreen() throws Exception {
        // Opens the progress screen directly, announcing one file, with no upload behind it, for
        // the broadcast-only tests.
        progress = (ProgressTransferActivity) AppHost.open(new Intent(main, ProgressTransferActivity.class).putExtra("number_Of_files", 1));
    }

    private void broadcast(Intent update) throws InterruptedException {
        LocalBroadcastManager.getInstance(progress).sendBroadcast(update);
        // 100 ms of idle time delivers the local broadcast to the screen's receiver before the
        // test asserts.
        AppHost.idle(100);
    }

    @Test
    public void aLocalCopyUpdateMovesTheRing() throws Exception {
        openProgressScreen();
        // A local-copy progress of 40 must set the ring to exactly 40.
        broadcast(new Intent(UploadService.TRANSFER_UPDATE_PROGRESS).putExtra(UploadService.LOCAL_COPY_PROGRESS, 40));
        assertEquals(40f, ((CircularProgressBar) progress.findViewById(R.id.circularProgressBar)).getProgress(), 0f);
    }

    @Test
    public void aProgressScreenPausedAndResumedHandlesEachUpdateOnce() throws Exception {
        openProgressScreen();
        // Pausing and resuming again must leave one receiver, not two: the screen answers a Paused
        // update on UPLOADER_RECEIVER, so two registrations would make the echo count read 2.
        AppHost.pauseAndResume(progress);
        int[] echoed = {0};
        LocalBroadcastManager.getInstance(progress).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                echoed[0]++;
            }
        }, new IntentFilter(UploadService.UPLOADER_RECEIVER));

        broadcast(new Intent(UploadService.TRANSFER_UPDATE_PROGRESS).putExtra("state", ProgressState.Paused.name()));
        assertEquals(1, echoed[0]);
    }

    @Test
    public void aMissingEtagAndARefusedPartLockEachSendThePartAgain() throws Exception {
        // One part's etag is dropped and part 2's lock PUT is refused with 400 once; each of those
        // parts is sent again, so 10 parts give 10 + 2 part PUTs.
        backend.etagsToDrop.set(1);
        backend.fail("/part/2 ", 400, 1);
        startUpload();
        AppHost.awaitLink();

        assertVideoUploaded();
        assertEquals(10 + 2, partsReceived());
        // only the refused part is locked again, and the file once
        assertEquals(10 + 1, backend.requests.stream().filter(r -> r.matches("PUT .*/file/[^/]+/part/\\d+")).count());
        assertEquals(1, backend.requests.stream().filter(r -> r.matches("PUT .*/file/[^/]+")).count());
    }

    @Test
    public void aConnectionDroppedWhileTheFileIsCreatedShowsItsDialog() throws Exception {
        // The file-creation request fails with status 0, a dropped connection per the test name;
        // the dialog must show the unknown-error text.
        backend.fail("/file ", 0, 100);
        startUpload();
        assertEquals(progress.getString(R.string.unknown_error_description), errorDialogMessage());
    }

    @Test
    public void aConnectionDroppedWhileItsPartsAreCreatedShowsItsDialog() throws Exception {
        backend.fail("/parts ", 0, 100);
        startUpload();
        assertEquals(progress.getString(R.string.unknown_error_description), errorDialogMessage());
    }

    @Test
    public void aPartWithoutNetworkWaitsAndIsSentOnceTheCheckAnswers() throws Exception {
        // Binding port 0 and closing the socket at once leaves a free port with nothing listening,
        // so part uploads aimed there cannot connect.
        int uploadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            uploadPort = socket.getLocalPort();
        }
        backend.partBase = "http://127.0.0.1:" + uploadPort;
        // With the backend reporting offline and no listener on the part port, the screen must
        // show the waiting-for-network state and send no parts in three more seconds.
        backend.online = false;
        startUpload();
        AppHost.idleUntil(() -> progress.getString(R.string.transfer_waiting_network_access).equals(text(R.id.transferStateTextView)), 20_000);
        AppHost.idle(3000);
        assertEquals(0, partsReceived());

        // Listening on that port and going back online lets the waiting parts go out and the
        // upload finish with a link.
        backend.listen(uploadPort);
        backend.online = true;
        AppHost.awaitLink();
        assertVideoUploaded();
    }
}
