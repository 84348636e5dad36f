/*
 * Writes LoginActivity's four injected fields from Dagger Providers. It holds one Provider per
 * field, and injectMembers pulls a value from each one and assigns it through the matching static
 * inject method. The static methods let other generated code set a single field without building
 * an injector. Direct assignment works only because the target fields are not private.
 */
package com.syvanex.smash.controllers;

import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;
import com.syvanex.smash.models.managers.ServicesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<CredentialManager> credentialManagerProvider;

  private final Provider<ServicesManager> servicesManagerProvider;

  private final Provider<DomainManager> domainManagerProvider;

  private final Provider<Config> configProvider;

  public LoginActivity_MembersInjector(
      Provider<CredentialManager> credentialManagerProvider,
      Provider<ServicesManager> servicesManagerProvider,
      Provider<DomainManager> domainManagerProvider,
      Provider<Config> configProvider) {
    this.credentialManagerProvider = credentialManagerProvider;
    this.servicesManagerProvider = servicesManagerProvider;
    this.domainManagerProvider = domainManagerProvider;
    this.configProvider = configProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<CredentialManager> credentialManagerProvider,
      Provider<ServicesManager> servicesManagerProvider,
      Provider<DomainManager> domainManagerProvider,
      Provider<Config> configProvider) {
    return new LoginActivity_MembersInjector(
        credentialManagerProvider, servicesManagerProvider, domainManagerProvider, configProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    // Each field gets whatever its provider's get returns, in the order credential, services,
    // domain, config. Whether that instance is new or shared depends on the provider's binding,
    // not on this class.
    injectCredentialManager(instance, credentialManagerProvider.get());
    injectServicesManager(instance, servicesManagerProvider.get());
    injectDomainManager(instance, domainManagerProvider.get());
    injectConfig(instance, configProvider.get());
  }

  public static void injectCredentialManager(
      LoginActivity instance, CredentialManager credentialManager) {
    instance.credentialManager = credentialManager;
  }

  public static void injectServicesManager(
      LoginActivity instance, ServicesManager servicesManager) {
    instance.servicesManager = servicesManager;
  }

  public static void injectDomainManager(LoginActivity instance, DomainManager domainManager) {
    instance.domainManager = domainManager;
  }

  public static void injectConfig(LoginActivity instance, Config config) {
    instance.config = config;
  }
}
