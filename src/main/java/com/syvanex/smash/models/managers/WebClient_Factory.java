/*
 * Dagger factory for WebClient. get() asks the provider for a client on each call and builds a new
 * WebClient from it; create() wraps a provider and newInstance() builds one directly.
 */
package com.syvanex.smash.models.managers;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class WebClient_Factory implements Factory<WebClient> {
  private final Provider<OkHttpClient> clientProvider;

  public WebClient_Factory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public WebClient get() {
    return newInstance(clientProvider.get());
  }

  public static WebClient_Factory create(Provider<OkHttpClient> clientProvider) {
    return new WebClient_Factory(clientProvider);
  }

  public static WebClient newInstance(OkHttpClient client) {
    return new WebClient(client);
  }
}
