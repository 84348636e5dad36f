/*
 * Signs a user in against the stub backend the way the app does, with an email and password login
 * followed by the app's config initialisation. It then checks the billing plan answer, which
 * customization a transfer takes, and which promotion is picked. Each callback API is bridged to a
 * CompletableFuture that the test blocks on for at most 10 seconds, so a failure callback or a
 * timeout fails the test. The customization and promotion helpers share one WebClient built with
 * the app's header interceptor, and passing a null team selects the managed settings.
 */
package com.syvanex.smash.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvanex.smash.AppHost;
import com.syvanex.smash.SmashApp;
import com.syvanex.smash.models.data.Team;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.helpers.CustomizationHelper;
import com.syvanex.smash.models.helpers.PromotionHelper;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;
import com.syvanex.smash.models.interfaces.OnPlanResponseReceived;
import com.syvanex.smash.models.interfaces.OnUserCredentialInit;
import com.syvanex.smash.models.managers.ServicesManager;
import com.syvanex.smash.models.managers.WebClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import stub.StubBackend;

/** The plan check and the transfer settings of a user signed in as the app signs one in. */
@RunWith(RobolectricTestRunner.class)
public class SignedInSettingsTest {

    private StubBackend backend;
    private MainActivity main;
    private WebClient webClient;
    private String assets;

    @Before
    public void signIn() throws Exception {
        backend = AppHost.startBackend();
        // Swaps the discovery path for assets/ so expected asset URLs carry the stub's address.
        assets = backend.discoveryUrl().replace("discovery/namespace/public/services", "assets/");
        main = (MainActivity) AppHost.launch();
        CompletableFuture<Boolean> signedIn = new CompletableFuture<>();
        // initApp only runs after the login succeeds. A failure in either step completes the
        // future exceptionally, and get then rethrows it.
        main.credentialManager.loginWithEmailPassword("ada@example.org", "correct-horse", main, new OnAuthResponseReceived() {
            @Override
            public void onSuccess() {
                main.config.initApp(new OnUserCredentialInit() {
                    @Override
                    public void onSuccess(boolean tokenExpired) {
                        signedIn.complete(true);
                    }

                    @Override
                    public void onFailed(AuthenticationException e) {
                        signedIn.completeExceptionally(e);
                    }
                });
            }

            @Override
            public void onFailed(AuthenticationException e) {
                signedIn.completeExceptionally(e);
            }
        });
        signedIn.get(10, TimeUnit.SECONDS);
        // The helpers get a client with the app's header interceptor, so their requests carry the
        // same headers as the app's own.
        webClient = new WebClient(new OkHttpClient.Builder()
                .addInterceptor(SmashApp.getComponent().getHeaderInterceptor()).build());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Turns the billing callback into a boolean that is true only for a premium plan; a failure
     * callback surfaces as an exception from get.
     */
    private boolean fetchPlan() throws Exception {
        CompletableFuture<Boolean> premium = new CompletableFuture<>();
        main.credentialManager.fetchPlan(ServicesManager.Service.billing, new OnPlanResponseReceived() {
            @Override
            public void onSuccess(boolean isPremium) {
                premium.complete(isPremium);
            }

            @Override
            public void onFailed(AuthenticationException e) {
                premium.completeExceptionally(e);
            }
        });
        return premium.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void billingAnswersUnpaidAndOnlyAnActiveSubscriptionIsPremium() throws Exception {
        // The stub's default subscription status is not premium. Setting it to Active makes the
        // next answer premium.
        assertFalse(fetchPlan());
        backend.subscriptionStatus = "Active";
        assertTrue(fetchPlan());
    }

    /**
     * Waits for the fetch callback, then reads the customization prepared from what was fetched.
     */
    private CustomizationHelper.CustomizationTransfer customizationFor(Team team) throws Exception {
        CustomizationHelper helper = new CustomizationHelper(webClient);
        CompletableFuture<Void> done = new CompletableFuture<>();
        helper.fetchCustomizations(team, () -> done.complete(null));
        done.get(10, TimeUnit.SECONDS);
        return helper.prepareTransferCustomization();
    }

    @Test
    public void teamCustomizationWinsAndManagedOneFillsWhatItLacks() throws Exception {
        CustomizationHelper.CustomizationTransfer team = customizationFor(main.domainManager.getTeam());
        assertEquals(assets + "logo.png", team.getLogoURL());
        assertEquals(assets + "background.png", team.getBackgroundURL());

        // With no team, only the managed logo is expected.
        CustomizationHelper.CustomizationTransfer managed = customizationFor(null);
        assertEquals(assets + "managed-logo.png", managed.getLogoURL());
    }

    /**
     * Fetches promotions for the team, waits for the callback, and then asks which id to use for
     * this activity's context.
     */
    private String promotionFor(Team team) throws Exception {
        PromotionHelper helper = new PromotionHelper(webClient);
        CompletableFuture<Void> done = new CompletableFuture<>();
        helper.fetchPromotions(team, () -> done.complete(null));
        done.get(10, TimeUnit.SECONDS);
        return helper.getPromotionIdToUse(main, team);
    }

    @Test
    public void onlyAnEnabledExternalPromotionInTheUsersLanguageIsUsed() throws Exception {
        // the team also has a disabled one and an internal one, the managed list a French one
        for (int i = 0; i < 10; i++) {
            // Asked ten times over, the chosen ids must stay the same on every round.
            assertEquals("promo-ada-en", promotionFor(main.domainManager.getTeam()));
            assertEquals("promo-en", promotionFor(null));
        }
    }
}
