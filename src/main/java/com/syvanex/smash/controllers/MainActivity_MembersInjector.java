/*
 * Fills MainActivity's four @Inject fields. The Providers are stored at construction, and
 * injectMembers asks each one for an instance and writes it straight into the matching field
 * through a static helper. The fields are assigned directly, so they must stay non-private and in
 * this package.
 */
package com.syvanex.smash.controllers;

import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;
import com.syvanex.smash.models.managers.ServicesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<CredentialManager> credentialManagerProvider;

  private final Provider<DomainManager> domainManagerProvider;

  private final Provider<ServicesManager> servicesManagerProvider;

  private final Provider<Config> configProvider;

  public MainActivity_MembersInjector(Provider<CredentialManager> credentialManagerProvider,
      Provider<DomainManager> domainManagerProvider,
      Provider<ServicesManager> servicesManagerProvider,
      Provider<Config> configProvider) {
    this.credentialManagerProvider = credentialManagerProvider;
    this.domainManagerProvider = domainManagerProvider;
    this.servicesManagerProvider = servicesManagerProvider;
    this.configProvider = configProvider;
  }

  /**
   * Static factory that only forwards the four providers to the constructor.
   */
  public static MembersInjector<MainActivity> create(
      Provider<CredentialManager> credentialManagerProvider,
      Provider<DomainManager> domainManagerProvider,
      Provider<ServicesManager> servicesManagerProvider,
      Provider<Config> configProvider) {
    return new MainActivity_MembersInjector(credentialManagerProvider, domainManagerProvider, servicesManagerProvider, configProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // get() is called once per provider on each injection, so whether instances are shared depends
    // on how each Provider is scoped. Fields are set in the order credential, domain, services,
    // config.
    injectCredentialManager(instance, credentialManagerProvider.get());
    injectDomainManager(instance, domainManagerProvider.get());
    injectServicesManager(instance, servicesManagerProvider.get());
    injectConfig(instance, configProvider.get());
  }

  /**
   * Each static helper sets one field and can be used alone to inject that single dependency.
   */
  public static void injectCredentialManager(MainActivity instance,
      CredentialManager credentialManager) {
    instance.credentialManager = credentialManager;
  }

  public static void injectDomainManager(MainActivity instance, DomainManager domainManager) {
    instance.domainManager = domainManager;
  }

  public static void injectServicesManager(MainActivity instance, ServicesManager servicesManager) {
    instance.servicesManager = servicesManager;
  }

  public static void injectConfig(MainActivity instance, Config config) {
    instance.config = config;
  }
}
