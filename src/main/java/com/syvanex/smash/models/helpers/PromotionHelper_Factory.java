/*
 * Builds PromotionHelper instances for Dagger from a WebClient provider. create wraps a provider
 * in a factory, get asks the provider for a WebClient each time and returns a new helper, and
 * newInstance builds one directly from a given client.
 */
package com.syvanex.smash.models.helpers;

import com.syvanex.smash.models.managers.WebClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PromotionHelper_Factory implements Factory<PromotionHelper> {
  private final Provider<WebClient> webClientProvider;

  public PromotionHelper_Factory(Provider<WebClient> webClientProvider) {
    this.webClientProvider = webClientProvider;
  }

  @Override
  public PromotionHelper get() {
    // A fresh helper on each call, with empty promotion lists until it fetches.
    return newInstance(webClientProvider.get());
  }

  public static PromotionHelper_Factory create(Provider<WebClient> webClientProvider) {
    return new PromotionHelper_Factory(webClientProvider);
  }

  public static PromotionHelper newInstance(WebClient webClient) {
    return new PromotionHelper(webClient);
  }
}
