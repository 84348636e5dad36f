package com.syvanex.smash;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MenuSpinner;
import com.syvanex.smash.controllers.ProgressTransferActivity;
import com.syvanex.smash.controllers.UploadService;
import com.syvanex.smash.controllers.fragments.ImportBottomDialogFragment;
import com.syvanex.smash.models.data.SharedStorage;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

import stub.StubBackend;

/**
 * The start command (README): the stub backend, then the app launched as Android would launch it,
 * -Dlaunches=N times on the same app data. On the first launch a user may then sign in
 * (-Dlogin=EMAIL:PASSWORD), sign out (-Dlogout), pick files to send (-Dpick=FILE,FILE), or open
 * the source sheet and its Files entry (-Dsheet); -Dsend=FILE[,FILE] instead starts the app from
 * another app's share; -Dchunk=BYTES sets the stub's part size. While a transfer runs the user may
 * -Dpause and resume it or -Dcancel it; the stub may -Dfail=WHAT:CODE:TIMES (see StubBackend.fail; _ for a space),
 * -DdropEtags=N, take -DpartMillis=MS per part, or leave the uploads -Doffline for a while; -Drate
 * picks the menu's rate item. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private StubBackend backend;
    private MainActivity main;

    @Test
    public void launch() throws Exception {
        backend = AppHost.startBackend();
        backend.chunkSize = Long.getLong("chunk", backend.chunkSize);
        backend.partUploadMillis = Long.getLong("partMillis", 0);
        backend.etagsToDrop.set(Integer.getInteger("dropEtags", 0));
        if (System.getProperty("fail") != null) {
            String[] fail = System.getProperty("fail").split(":");
            backend.fail(fail[0].replace('_', ' '), Integer.parseInt(fail[1]), Integer.parseInt(fail[2]));
        }
        int launches = Integer.getInteger("launches", 1);
        Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.AUTHORITY);
        if (System.getProperty("send") != null) {
            send(System.getProperty("send").split(","));
            launches = 0;
        }
        for (int i = 1; i <= launches; i++) {
            if (i > 1) AppHost.restartProcess();
            main = (MainActivity) AppHost.launch();
            show("launch " + i);
            if (i == 1 && System.getProperty("login") != null) signIn(System.getProperty("login").split(":", 2));
            if (i == 1 && System.getProperty("logout") != null) selectMenuItem(0, "sign out");
            if (System.getProperty("pick") != null) pick(System.getProperty("pick").split(","));
            if (i == 1 && System.getProperty("sheet") != null) sheet();
            if (System.getProperty("rate") != null) {
                selectMenuItem(AppHost.menuItems(main).size() - 1, "rate item");
                System.out.println("  started: " + AppHost.nextStartedActivity());
            }
        }
        backend.stop();
    }

    private void selectMenuItem(int position, String step) throws Exception {
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(position);
        AppHost.idle(2000);
        show(step);
    }

    private void signIn(String[] credentials) throws Exception {
        System.out.println("sign in as " + credentials[0]);
        AppHost.signIn(main, credentials[0], credentials[1]);
        Dialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("  alert: " + ((TextView) alert.findViewById(android.R.id.message)).getText());
        } else {
            ImageView logo = main.findViewById(R.id.custom_asset_pastille);
            AppHost.idleUntil(() -> logo.getDrawable() != null, 10_000);
            show("signed in");
        }
    }

    private static Uri[] uris(String[] paths) {
        Uri[] uris = new Uri[paths.length];
        for (int i = 0; i < paths.length; i++) {
            uris[i] = paths[i].contains("://") ? Uri.parse(paths[i]) : FilesProvider.uriOf(new File(paths[i]).getAbsoluteFile());
        }
        return uris;
    }

    private void pick(String[] paths) throws Exception {
        ServiceController<UploadService> service = AppHost.prepareService();
        main.findViewById(R.id.smashButton).performClick();
        if (shadowOf(main).getLastRequestedPermission() != null) {
            System.out.println("send button: permissions asked " + Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        }
        AppHost.grantRequestedPermissions(main);
        AppHost.answerChooser(main, uris(paths));
        follow(service, paths);
    }

    private void send(String[] paths) throws Exception {
        ServiceController<UploadService> service = AppHost.prepareService();
        Intent share = paths.length == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris(paths)[0])
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris(paths))));
        share.setType("*/*").setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        System.out.println(share.getAction() + " of " + Arrays.toString(uris(paths)));
        main = (MainActivity) AppHost.open(share);
        AppHost.grantRequestedPermissions(main);
        Dialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("  alert: " + ((TextView) alert.findViewById(android.R.id.message)).getText()
                    + "; stub requests " + backend.requests);
            return;
        }
        follow(service, paths);
    }

    private long partsReceived() {
        return backend.requests.stream().filter(r -> r.startsWith("PUT /upload/")).count();
    }

    private static Dialog shownAlert() {
        Dialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() ? alert : null;
    }

    /** What the user sees and does on the progress screen while the transfer runs. */
    private void follow(ServiceController<UploadService> service, String[] paths) throws Exception {
        int offlinePort = 0;
        if (System.getProperty("offline") != null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                offlinePort = socket.getLocalPort();
            }
            backend.partBase = "http://127.0.0.1:" + offlinePort;
            backend.online = false;
        }
        ProgressTransferActivity progress = AppHost.openProgress(service, main);
        if (offlinePort != 0) {
            String waiting = progress.getString(R.string.transfer_waiting_network_access);
            AppHost.idleUntil(() -> waiting.equals(text(progress, R.id.transferStateTextView)), 20_000);
            AppHost.idle(3000);
            System.out.println("uploads offline: " + text(progress, R.id.transferStateTextView) + ", parts received " + partsReceived());
            backend.listen(offlinePort);
            backend.online = true;
            System.out.println("  network back");
        }
        if (System.getProperty("pause") != null || System.getProperty("cancel") != null) {
            AppHost.idleUntil(() -> progress.findViewById(R.id.speedTextView).getVisibility() == View.VISIBLE, 20_000);
            System.out.println("uploading: " + text(progress, R.id.progressPercentTextView) + "% | " + text(progress, R.id.progressSizeTextView)
                    + " | " + text(progress, R.id.speedTextView) + " | " + text(progress, R.id.remainingTimeTextView));
        }
        if (System.getProperty("pause") != null) {
            progress.findViewById(R.id.pauseButton).performClick();
            AppHost.idle(1000);
            long received = partsReceived();
            AppHost.idle(5000);
            System.out.println("paused: " + text(progress, R.id.transferStateTextView) + ", parts received while paused "
                    + (partsReceived() - received) + " (of " + received + " before)");
            progress.findViewById(R.id.resumeButton).performClick();
            System.out.println("resumed");
        }
        if (System.getProperty("cancel") != null) {
            progress.findViewById(R.id.cancelButton).performClick();
            System.out.println("cancel: " + ((TextView) shownAlert().findViewById(android.R.id.message)).getText());
            ((AlertDialog) shownAlert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle(3000);
            String transferId = backend.transferBodies.get(1).split("/")[4];
            System.out.println("  progress screen closed " + progress.isFinishing() + ", service stopped "
                    + shadowOf(service.get()).isStoppedBySelf() + ", " + transferId + " locked at the stub " + backend.isLocked(transferId));
            return;
        }
        SharedPreferences prefs = SharedStorage.getPrivateShared(main);
        AppHost.idleUntil(() -> SharedStorage.getLastSmashURL(prefs) != null || shownAlert() != null, 60_000);
        if (shownAlert() != null) {
            System.out.println("error dialog: " + ((TextView) shownAlert().findViewById(android.R.id.message)).getText()
                    + "; stub requests " + backend.requests);
            ((AlertDialog) shownAlert()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.idle(1000);
            System.out.println("  OK: progress screen closed " + progress.isFinishing());
            return;
        }
        AppHost.idle(3000);
        showUpload(progress, paths);
    }

    private void showUpload(ProgressTransferActivity progress, String[] paths) throws Exception {
        String link = SharedStorage.getLastSmashURL(SharedStorage.getPrivateShared(main));
        String transferId = Uri.parse(link).getLastPathSegment();
        System.out.println("progress screen: " + text(progress, R.id.transferStateTextView) + " | "
                + text(progress, R.id.filesReadyForUploadTextView) + " | " + text(progress, R.id.progressPercentTextView)
                + "% | " + text(progress, R.id.progressSizeTextView) + " | share button shown "
                + (progress.findViewById(R.id.shareButton).getVisibility() == View.VISIBLE));
        System.out.println("  link saved: " + link + ", transfer locked at the stub: " + backend.isLocked(transferId));
        for (String path : paths) {
            byte[] sent = Files.readAllBytes(new File(path).toPath());
            byte[] assembled = backend.download(transferId, new File(path).getName());
            CRC32 crc32 = new CRC32();
            crc32.update(assembled);
            System.out.println("  " + path + ": " + sent.length + " bytes sent, stub assembled " + assembled.length
                    + " bytes, crc32 " + Long.toHexString(crc32.getValue()) + ", equal " + Arrays.equals(sent, assembled));
        }
        System.out.println("  stub transfer requests: " + backend.transferBodies);
        backend.transferBodies.clear();
        progress.findViewById(R.id.shareButton).performClick();
        System.out.println("  share button: " + chooserText());
        progress.findViewById(R.id.closeTransferImageButton).performClick();
        AppHost.back(progress, main);
        show("progress closed");
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(1);
        System.out.println("  rate dialog shown " + (shownAlert() != null));
        if (AppHost.menuItems(main).size() == 3) {
            ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(1);
            System.out.println("  menu item 2: " + chooserText());
        }
    }

    private void sheet() throws Exception {
        ImportBottomDialogFragment.newInstance().show(main.getSupportFragmentManager(), ImportBottomDialogFragment.TAG);
        AppHost.idle(500);
        View sheet = main.getSupportFragmentManager().findFragmentByTag(ImportBottomDialogFragment.TAG).getView();
        System.out.println("source sheet: " + text(sheet, R.id.txt_import_medias) + " | " + text(sheet, R.id.lb_import_files));
        sheet.findViewById(R.id.lb_import_files).performClick();
        if (shadowOf(main).getLastRequestedPermission() != null) {
            System.out.println("  Files: permissions asked " + Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        }
        AppHost.grantRequestedPermissions(main);
        System.out.println("  Files: " + chooserText());
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return String.valueOf(((TextView) view).getText());
    }

    private static String chooserText() throws Exception {
        Intent chooser = AppHost.nextStartedActivity();
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return chooser.getAction() + " of " + inner.getAction() + " " + inner.getType()
                + (inner.hasExtra(Intent.EXTRA_TEXT) ? " " + inner.getStringExtra(Intent.EXTRA_TEXT) : "");
    }

    private void show(String step) {
        ImageView logo = main.findViewById(R.id.custom_asset_pastille);
        ImageView background = main.findViewById(R.id.custom_background);
        System.out.println(step + ": " + main.getClass().getSimpleName() + " shown");
        System.out.println("  menu: " + AppHost.menuItems(main));
        System.out.println("  logo: " + (shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.ic_icologo_pastille
                ? "default" : "domain's " + logo.getDrawable()) + ", background: " + background.getDrawable());
        System.out.println("  stub: accounts created " + backend.accountsCreated + ", sign-ins " + backend.signIns
                + ", tokens refreshed " + backend.tokensRefreshed + ", requests " + backend.requests);
        backend.requests.clear();
    }
}
