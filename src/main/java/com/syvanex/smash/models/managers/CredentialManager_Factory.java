/*
 * Dagger factory that builds a CredentialManager. It passes the WebClient, user and Domain from
 * their providers to the constructor, then sets the SharedPreferences field through the members
 * injector. Each get() call builds a new instance, so any single-instance caching must come from
 * the surrounding component.
 */
package com.syvanex.smash.models.managers;

import android.content.SharedPreferences;

import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.data.domain.Domain;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CredentialManager_Factory implements Factory<CredentialManager> {
  private final Provider<WebClient> webClientProvider;

  private final Provider<UserAuthentication> userProvider;

  private final Provider<Domain> domainProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public CredentialManager_Factory(Provider<WebClient> webClientProvider,
      Provider<UserAuthentication> userProvider, Provider<Domain> domainProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.webClientProvider = webClientProvider;
    this.userProvider = userProvider;
    this.domainProvider = domainProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public CredentialManager get() {
    // Construction has to come before field injection, so sharedPreferences is set only after the
    // constructor returns.
    CredentialManager instance = newInstance(webClientProvider.get(), userProvider.get(), domainProvider.get());
    CredentialManager_MembersInjector.injectSharedPreferences(instance, sharedPreferencesProvider.get());
    return instance;
  }

  public static CredentialManager_Factory create(Provider<WebClient> webClientProvider,
      Provider<UserAuthentication> userProvider, Provider<Domain> domainProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new CredentialManager_Factory(webClientProvider, userProvider, domainProvider, sharedPreferencesProvider);
  }

  /**
   * Builds the object through the constructor alone. Callers must inject sharedPreferences
   * themselves afterwards.
   */
  public static CredentialManager newInstance(WebClient webClient, UserAuthentication userData,
      Domain domain) {
    return new CredentialManager(webClient, userData, domain);
  }
}
