/*
 * Fills a SplashScreenActivity's credential manager and config from the two providers held since
 * construction; each injectMembers call asks each provider for a value once, credential manager
 * first, then assigns it straight into the activity's field.
 */
package com.syvanex.smash.controllers;

import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashScreenActivity_MembersInjector implements MembersInjector<SplashScreenActivity> {
  private final Provider<CredentialManager> credentialManagerProvider;

  private final Provider<Config> configProvider;

  public SplashScreenActivity_MembersInjector(Provider<CredentialManager> credentialManagerProvider,
      Provider<Config> configProvider) {
    this.credentialManagerProvider = credentialManagerProvider;
    this.configProvider = configProvider;
  }

  public static MembersInjector<SplashScreenActivity> create(
      Provider<CredentialManager> credentialManagerProvider, Provider<Config> configProvider) {
    return new SplashScreenActivity_MembersInjector(credentialManagerProvider, configProvider);
  }

  @Override
  public void injectMembers(SplashScreenActivity instance) {
    // The activity's delayed initApp reads both fields, so it depends on this running before that
    // callback fires.
    injectCredentialManager(instance, credentialManagerProvider.get());
    injectConfig(instance, configProvider.get());
  }

  public static void injectCredentialManager(SplashScreenActivity instance,
      CredentialManager credentialManager) {
    // Direct assignment compiles only because the field is not private and this class shares the
    // activity's package.
    instance.credentialManager = credentialManager;
  }

  public static void injectConfig(SplashScreenActivity instance, Config config) {
    instance.config = config;
  }
}
