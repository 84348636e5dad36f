/*
 * Dagger factory: each get() builds a new DomainManager from the provided WebClient, and
 * newInstance builds one directly from a WebClient the caller already holds.
 */
package com.syvanex.smash.models.managers;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DomainManager_Factory implements Factory<DomainManager> {
  private final Provider<WebClient> webClientProvider;

  public DomainManager_Factory(Provider<WebClient> webClientProvider) {
    this.webClientProvider = webClientProvider;
  }

  @Override
  public DomainManager get() {
    return newInstance(webClientProvider.get());
  }

  public static DomainManager_Factory create(Provider<WebClient> webClientProvider) {
    return new DomainManager_Factory(webClientProvider);
  }

  public static DomainManager newInstance(WebClient webClient) {
    return new DomainManager(webClient);
  }
}
