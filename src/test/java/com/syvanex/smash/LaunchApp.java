package com.syvanex.smash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanex.smash.controllers.LoginActivity;
import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MenuSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubBackend;

/**
 * The start command (README): the stub backend, then the app launched as Android would launch it,
 * -Dlaunches=N times on the same app data. On the first launch a user may then sign in
 * (-Dlogin=EMAIL:PASSWORD) and sign out (-Dlogout). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private StubBackend backend;
    private MainActivity main;

    @Test
    public void launch() throws Exception {
        backend = AppHost.startBackend();
        int launches = Integer.getInteger("launches", 1);
        for (int i = 1; i <= launches; i++) {
            if (i > 1) AppHost.restartProcess();
            main = (MainActivity) AppHost.launch();
            show("launch " + i);
            if (i == 1 && System.getProperty("login") != null) signIn(System.getProperty("login").split(":", 2));
            if (i == 1 && System.getProperty("logout") != null) selectMenuItem(0, "sign out");
        }
        backend.stop();
    }

    private void selectMenuItem(int position, String step) throws Exception {
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(position);
        AppHost.idle(2000);
        show(step);
    }

    private void signIn(String[] credentials) throws Exception {
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(0);
        LoginActivity login = (LoginActivity) AppHost.openNextOver(main);
        ((EditText) login.findViewById(R.id.txt_emailAdress)).setText(credentials[0]);
        ((EditText) login.findViewById(R.id.txt_password)).setText(credentials[1]);
        System.out.println("sign in as " + credentials[0] + ": button enabled " + login.findViewById(R.id.btn_login).isEnabled());
        login.findViewById(R.id.btn_login).performClick();
        AppHost.idle(1500);
        Dialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("  alert: " + ((TextView) alert.findViewById(android.R.id.message)).getText());
            return;
        }
        AppHost.back(login, main);
        AppHost.idle(1000);
        show("signed in");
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
