/*
 * Robolectric tests of signing in and out from the main screen against a stub backend, which is
 * started, with the app launched, before each test. They check the alert messages for a wrong
 * password and for an unknown email, and the order of the requests that load a signed-in user's
 * team, domain and branding images. They also check the menu entries in each state, and that a
 * signed-in session keeps its branding across a process restart.
 */
package com.syvanex.smash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanex.smash.controllers.LoginActivity;
import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MenuSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubBackend backend;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        backend = AppHost.startBackend();
        main = (MainActivity) AppHost.launch();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private String alertMessage() {
        // Reads the newest alert dialog's message; it throws if no dialog has been shown yet.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private boolean showsDefaultLogo() {
        ImageView logo = main.findViewById(R.id.custom_asset_pastille);
        // The logo counts as default only while its drawable was created from the pastille
        // resource.
        return shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.ic_icologo_pastille;
    }

    @Test
    public void wrongPasswordAndUnknownEmailEachShowTheirMessage() throws Exception {
        // The first attempt uses a wrong password; the second changes only the email and keeps
        // that password, so the answer must switch to the unknown-user message.
        LoginActivity login = AppHost.signIn(main, "ada@example.org", "wrong");
        assertEquals(login.getString(R.string.invalid_password_error), alertMessage());
        ((EditText) login.findViewById(R.id.txt_emailAdress)).setText("nobody@example.org");
        login.findViewById(R.id.btn_login).performClick();
        // 1500 ms of idle time lets the second request be answered before the dialog text is read.
        AppHost.idle(1500);
        assertEquals(login.getString(R.string.invalid_username_error), alertMessage());
        // A failed sign-in keeps the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInLoadsTeamThenDomainAndShowsItsBranding() throws Exception {
        AppHost.signIn(main, "ada@example.org", "correct-horse");

        assertEquals(Arrays.asList("Log out", "Rate the app"), AppHost.menuItems(main));
        // indexOf gives -1 for a request that never came, so this requires the teams request to
        // exist and to come before the domain record lookup.
        int teams = backend.requests.indexOf("GET /us-east-1/iam/user/user-2/teams");
        assertTrue(teams >= 0 && teams < backend.requests.indexOf("GET /us-east-1/domain/record/ada-studio.example"));
        assertTrue(backend.requests.contains("GET /assets/logo.png"));
        assertTrue(backend.requests.contains("GET /assets/background.png"));
        assertFalse(showsDefaultLogo());
    }

    @Test
    public void signOutMakesANewAnonymousAccountAndClearsTheBranding() throws Exception {
        AppHost.signIn(main, "ada@example.org", "correct-horse");
        ((MenuSpinner) main.findViewById(R.id.menu_spinner)).setSelection(0);
        AppHost.idle(2000);

        // Two accounts: the one made at launch and the new anonymous one made on sign-out.
        assertEquals(2, backend.accountsCreated.get());
        assertEquals(Arrays.asList("Log in", "Rate the app"), AppHost.menuItems(main));
        assertTrue(showsDefaultLogo());
        assertNull(((ImageView) main.findViewById(R.id.custom_background)).getDrawable());
    }

    @Test
    public void aRelaunchKeepsTheUserSignedInWithTheBranding() throws Exception {
        AppHost.signIn(main, "ada@example.org", "correct-horse");
        AppHost.restartProcess();
        // Cleared after the restart so the domain check below sees only the relaunch's requests.
        backend.requests.clear();
        main = (MainActivity) AppHost.launch();
        AppHost.idle(1000);

        // Still one account: the relaunch reuses the signed-in token instead of making an
        // anonymous one.
        assertEquals(1, backend.accountsCreated.get());
        assertEquals(Arrays.asList("Log out", "Rate the app"), AppHost.menuItems(main));
        assertTrue(backend.requests.contains("GET /us-east-1/domain/record/ada-studio.example"));
        assertFalse(showsDefaultLogo());
    }
}
