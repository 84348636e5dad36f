package com.syvanex.smash.models.managers;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.data.domain.Domain;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import stub.StubBackend;

public class DiscoveryTest {

    private StubBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new StubBackend(0, new File("stubs"));
        backend.start();
        Config.NEAREST_REGION_API_ENDPOINT = backend.discoveryUrl();
        Config.DISCOVERY_ENDPOINT_WITH_REGION = backend.regionalDiscoveryUrl();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private String discoverFor(String userJson) throws Exception {
        UserAuthentication user = new UserAuthentication();
        user.update(new Gson().fromJson(userJson, UserAuthentication.class));
        WebClient webClient = new WebClient(new OkHttpClient());
        ServicesManager servicesManager = new ServicesManager(webClient, new CredentialManager(webClient, user, new Domain()));
        CompletableFuture<Void> done = new CompletableFuture<>();
        servicesManager.fetchServices(new OnAuthResponseReceived() {
            @Override
            public void onSuccess() {
                done.complete(null);
            }

            @Override
            public void onFailed(AuthenticationException e) {
                done.completeExceptionally(e);
            }
        });
        done.get(10, TimeUnit.SECONDS);
        return servicesManager.getRegion();
    }

    @Test
    public void aUserWithoutRegionTakesTheNearestRegionsServices() throws Exception {
        assertEquals("eu-west-3", discoverFor("{}"));
        assertEquals(backend.discoveryUrl().replace("discovery/namespace/public/services", "eu-west-3/iam"),
                ServicesManager.Service.iam.getUrl());
        assertEquals("GET /discovery/namespace/public/services", backend.requests.get(0));
    }

    @Test
    public void aSignedInUserKeepsTheRegionOfItsAccount() throws Exception {
        assertEquals("us-east-1", discoverFor("{region:'us-east-1', type:'EmailPassword'}"));
        assertEquals("GET /discovery/us-east-1/namespace/public/services", backend.requests.get(0));
        assertEquals(backend.discoveryUrl().replace("discovery/namespace/public/services", "us-east-1/transfer"),
                ServicesManager.Service.transfer.getUrl());
    }
}
