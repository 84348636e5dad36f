/*
 * Dagger factory for ServicesManager: get() asks the providers for a WebClient and a
 * CredentialManager and passes both to the constructor. ServicesManager has no injected fields, so
 * no members-injection step follows.
 */
package com.syvanex.smash.models.managers;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServicesManager_Factory implements Factory<ServicesManager> {
  private final Provider<WebClient> webClientProvider;

  private final Provider<CredentialManager> credentialManagerProvider;

  public ServicesManager_Factory(Provider<WebClient> webClientProvider,
      Provider<CredentialManager> credentialManagerProvider) {
    this.webClientProvider = webClientProvider;
    this.credentialManagerProvider = credentialManagerProvider;
  }

  @Override
  public ServicesManager get() {
    // Each call builds a new ServicesManager. The CredentialManager it receives is whatever its
    // provider returns.
    return newInstance(webClientProvider.get(), credentialManagerProvider.get());
  }

  public static ServicesManager_Factory create(Provider<WebClient> webClientProvider,
      Provider<CredentialManager> credentialManagerProvider) {
    return new ServicesManager_Factory(webClientProvider, credentialManagerProvider);
  }

  public static ServicesManager newInstance(WebClient webClient,
      CredentialManager credentialManager) {
    return new ServicesManager(webClient, credentialManager);
  }
}
