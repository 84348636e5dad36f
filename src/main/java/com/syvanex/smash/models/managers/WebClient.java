/*
 * Holds one injected OkHttpClient and hands it out; the class is marked @Singleton for injection.
 */
package com.syvanex.smash.models.managers;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;

@Singleton
public class WebClient {


    private OkHttpClient client;

    @Inject
    public WebClient(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
