/*
 * Creates CustomizationHelper instances for Dagger injection. get() asks the WebClient provider
 * for a client on every call and wraps it in a new helper. create builds the factory from a
 * provider, and newInstance builds a helper from a client that is already available.
 */
package com.syvanex.smash.models.helpers;

import com.syvanex.smash.models.managers.WebClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CustomizationHelper_Factory implements Factory<CustomizationHelper> {
  private final Provider<WebClient> webClientProvider;

  public CustomizationHelper_Factory(Provider<WebClient> webClientProvider) {
    this.webClientProvider = webClientProvider;
  }

  @Override
  public CustomizationHelper get() {
    // A new helper per call means fetched customizations are not shared between instances.
    return new CustomizationHelper(webClientProvider.get());
  }

  public static CustomizationHelper_Factory create(Provider<WebClient> webClientProvider) {
    return new CustomizationHelper_Factory(webClientProvider);
  }

  public static CustomizationHelper newInstance(WebClient webClient) {
    return new CustomizationHelper(webClient);
  }
}
