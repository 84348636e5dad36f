package com.syvanex.smash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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
 * another app's share; -Dchunk=BYTES sets the stub's part size. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private StubBackend backend;
    private MainActivity main;

    @Test
    public void launch() throws Exception {
        backend = AppHost.startBackend();
        backend.chunkSize = Long.getLong("chunk", backend.chunkSize);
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
            if (i == 1 && System.getProperty("pick") != null) pick(System.getProperty("pick").split(","));
            if (i == 1 && System.getProperty("sheet") != null) sheet();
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
        System.out.println("smash button: permissions asked " + Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        AppHost.grantRequestedPermissions(main);
        AppHost.answerChooser(main, uris(paths));
        showUpload(AppHost.finishUpload(service, main), paths);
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
        showUpload(AppHost.finishUpload(service, main), paths);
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
        progress.findViewById(R.id.shareButton).performClick();
        System.out.println("  share button: " + chooserText());
        progress.findViewById(R.id.closeTransferImageButton).performClick();
        AppHost.back(progress, main);
        show("progress closed");
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(1);
        System.out.println("  menu item 2: " + chooserText());
    }

    private void sheet() throws Exception {
        ImportBottomDialogFragment.newInstance().show(main.getSupportFragmentManager(), ImportBottomDialogFragment.TAG);
        AppHost.idle(500);
        View sheet = main.getSupportFragmentManager().findFragmentByTag(ImportBottomDialogFragment.TAG).getView();
        System.out.println("source sheet: " + text(sheet, R.id.txt_import_medias) + " | " + text(sheet, R.id.lb_import_files));
        sheet.findViewById(R.id.lb_import_files).performClick();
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
