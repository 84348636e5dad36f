/*
 * Dagger Factory for Config: it stores providers for the three managers and builds a new Config
 * from them each time get() runs. Whether the app shares one instance depends on the Singleton
 * scope applied by the component, not on this class.
 */
package com.syvanex.smash.models.managers;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Config_Factory implements Factory<Config> {
  private final Provider<CredentialManager> credentialManagerProvider;

  private final Provider<ServicesManager> servicesManagerProvider;

  private final Provider<DomainManager> domainManagerProvider;

  public Config_Factory(Provider<CredentialManager> credentialManagerProvider,
      Provider<ServicesManager> servicesManagerProvider,
      Provider<DomainManager> domainManagerProvider) {
    this.credentialManagerProvider = credentialManagerProvider;
    this.servicesManagerProvider = servicesManagerProvider;
    this.domainManagerProvider = domainManagerProvider;
  }

  @Override
  public Config get() {
    // The providers are resolved in constructor-argument order: credentials, then services, then
    // domain.
    return newInstance(credentialManagerProvider.get(), servicesManagerProvider.get(), domainManagerProvider.get());
  }

  /**
   * create only wraps the providers; no manager is resolved until get() is called.
   */
  public static Config_Factory create(Provider<CredentialManager> credentialManagerProvider,
      Provider<ServicesManager> servicesManagerProvider,
      Provider<DomainManager> domainManagerProvider) {
    return new Config_Factory(credentialManagerProvider, servicesManagerProvider, domainManagerProvider);
  }

  public static Config newInstance(CredentialManager credentialManager,
      ServicesManager servicesManager, DomainManager domainManager) {
    return new Config(credentialManager, servicesManager, domainManager);
  }
}
