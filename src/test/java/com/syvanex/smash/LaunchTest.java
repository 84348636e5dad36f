/*
 * Robolectric tests that drive the app's cold start against a stub backend. They check which
 * account calls the start makes, which dialog the splash stops on, and which menu entries the main
 * screen ends with. The @Before method starts a backend for each test and @After stops it, so the
 * counters accountsCreated and tokensRefreshed are read per test. A stored token is written into
 * the private preferences before launch to choose the start path: no token, an expired refresh
 * token, or a refresh token the backend does not know, typed either anonymous or signed in.
 */
package com.syvanex.smash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.models.data.SharedStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.Arrays;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private StubBackend backend;
    /**
     * Obtained through the same SharedStorage helper the tests use to seed the user token and last
     * link before launch and to read the token back after it.
     */
    private final SharedPreferences prefs = SharedStorage.getPrivateShared(RuntimeEnvironment.getApplication());

    @Before
    public void startBackend() throws Exception {
        // Started before every test so each launch has an endpoint; the offline test stops it
        // again itself.
        backend = AppHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void firstLaunchCreatesOneAccountAndTheNextRefreshesIt() throws Exception {
        // With no stored token, one launch is expected to create exactly one account and refresh
        // its token once.
        MainActivity main = (MainActivity) AppHost.launch();
        assertEquals(1, backend.accountsCreated.get());
        assertEquals(1, backend.tokensRefreshed.get());
        assertEquals(Arrays.asList("Log in", "Rate the app"), AppHost.menuItems(main));

        // After a simulated process restart the stored account is reused: accounts stay at 1 while
        // refreshes reach 2.
        AppHost.restartProcess();
        AppHost.launch();
        assertEquals(1, backend.accountsCreated.get());
        assertEquals(2, backend.tokensRefreshed.get());
    }

    @Test
    public void storedTokenWithExpiredRefreshTokenGetsANewAnonymousAccount() throws Exception {
        // Both the access token and the refresh token carry expirations in the past, so nothing
        // can be refreshed and a new account is needed; the id check proves the stored token was
        // replaced.
        String expired = "{\"id\":\"anonymous-old\",\"region\":\"eu-west-3\",\"type\":\"Anonymous\","
                + "\"token\":{\"token\":\"old\",\"expiration\":\"2020-01-01T10:00:00.000Z\"},"
                + "\"refreshToken\":{\"token\":\"old-refresh\",\"expiration\":\"2020-01-02T10:00:00.000Z\"}}";
        SharedStorage.saveUserToken(prefs, expired);

        AppHost.launch();

        assertEquals(1, backend.accountsCreated.get());
        assertNotEquals("anonymous-old", SharedStorage.getUserToken(prefs).getId());
    }

    /**
     * Builds a stored token whose access token has expired but whose refresh token is still in
     * date, holding a refresh value the backend does not know; the type argument selects the
     * anonymous or the signed-in path.
     */
    private static String storedToken(String type) {
        return "{\"id\":\"user-old\",\"region\":\"us-east-1\",\"type\":\"" + type + "\","
                + "\"token\":{\"token\":\"old\",\"expiration\":\"2020-01-01T10:00:00.000Z\"},"
                + "\"refreshToken\":{\"token\":\"unknown-to-the-backend\",\"expiration\":\"2099-01-01T10:00:00.000Z\"}}";
    }

    @Test
    public void aRefusedRefreshOfAnAnonymousTokenFallsBackToANewAccount() throws Exception {
        SharedStorage.saveUserToken(prefs, storedToken("Anonymous"));
        MainActivity main = (MainActivity) AppHost.launch();
        assertEquals(1, backend.accountsCreated.get());
        assertEquals(Arrays.asList("Log in", "Rate the app"), AppHost.menuItems(main));
    }

    @Test
    public void aRefusedRefreshOfASignedInTokenSaysSoThenFallsBack() throws Exception {
        SharedStorage.saveUserToken(prefs, storedToken("EmailPassword"));
        AlertDialog dialog = launchUntilADialog(R.string.token_expired_need_login);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainActivity main = (MainActivity) AppHost.open(AppHost.nextStartedActivity());
        assertEquals(1, backend.accountsCreated.get());
        assertEquals(Arrays.asList("Log in", "Rate the app"), AppHost.menuItems(main));
    }

    /** The app launched until its splash shows a dialog, which says message. */
    private AlertDialog launchUntilADialog(int message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the package's own launcher intent, then polls for up to 10,000 ms until any
        // alert dialog exists.
        AppHost.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message here makes the wrong dialog fail at once rather than in a later
        // step.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void anOfflineLaunchWaitsOnTheRetryDialogUntilTheNetworkIsBack() throws Exception {
        // With the backend stopped before launch, the first network step fails, so the splash must
        // stop on the internet-access dialog.
        backend.stop();
        AlertDialog dialog = launchUntilADialog(R.string.error_need_internet_access_description);

        // Listens again on the port taken from the discovery URL the app already uses, so the
        // retry reaches the backend without any reconfiguration.
        backend.listen(URI.create(backend.discoveryUrl()).getPort());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainActivity main = (MainActivity) AppHost.open(AppHost.nextStartedActivity());
        assertEquals(1, backend.accountsCreated.get());
        assertEquals(Arrays.asList("Log in", "Rate the app"), AppHost.menuItems(main));
    }

    @Test
    public void aFailingAnonymousLoginWaitsOnTheRetryDialogInsteadOfLooping() throws Exception {
        // The account POST is set to fail with 500; the test expects exactly two such POSTs, and
        // 2000 ms more idle time after the dialog must add none, showing the splash waits instead
        // of looping.
        backend.fail("POST /eu-west-3/iam/account ", 500, 2);
        AlertDialog dialog = launchUntilADialog(R.string.error_need_internet_access_description);
        AppHost.idle(2000);
        assertEquals(2, backend.requests.stream().filter(r -> r.equals("POST /eu-west-3/iam/account")).count());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.open(AppHost.nextStartedActivity());
        // One account after the retry: neither failed POST created one.
        assertEquals(1, backend.accountsCreated.get());
    }

    @Test
    public void menuOffersTheLastLinkOnceOneIsSaved() throws Exception {
        // A saved last link adds the share entry between the log-in and rating entries.
        SharedStorage.setLastSmashURL(prefs, "https://example.org/transfer-1");
        MainActivity main = (MainActivity) AppHost.launch();
        assertEquals(Arrays.asList("Log in", "Share last link", "Rate the app"), AppHost.menuItems(main));
    }
}
