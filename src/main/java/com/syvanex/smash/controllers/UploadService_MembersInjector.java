/*
 * Fills UploadService's three injected fields from providers through Dagger's MembersInjector;
 * injectMembers calls get on each provider once per call and assigns the result directly to the
 * package-private fields, which is why it shares their package.
 */
package com.syvanex.smash.controllers;

import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UploadService_MembersInjector implements MembersInjector<UploadService> {
    private final Provider<Config> configProvider;

    private final Provider<CredentialManager> credentialManagerProvider;

    private final Provider<DomainManager> domainManagerProvider;

    /**
     * Keeps the providers rather than their values, so each injection asks them again.
     */
    public UploadService_MembersInjector(Provider<Config> configProvider,
            Provider<CredentialManager> credentialManagerProvider,
            Provider<DomainManager> domainManagerProvider) {
        this.configProvider = configProvider;
        this.credentialManagerProvider = credentialManagerProvider;
        this.domainManagerProvider = domainManagerProvider;
    }

    public static MembersInjector<UploadService> create(Provider<Config> configProvider,
            Provider<CredentialManager> credentialManagerProvider,
            Provider<DomainManager> domainManagerProvider) {
        return new UploadService_MembersInjector(configProvider, credentialManagerProvider, domainManagerProvider);
    }

    @Override
    public void injectMembers(UploadService instance) {
        injectConfig(instance, configProvider.get());
        injectCredentialManager(instance, credentialManagerProvider.get());
        injectDomainManager(instance, domainManagerProvider.get());
    }

    public static void injectConfig(UploadService instance, Config config) {
        instance.config = config;
    }

    public static void injectCredentialManager(UploadService instance,
            CredentialManager credentialManager) {
        instance.credentialManager = credentialManager;
    }

    public static void injectDomainManager(UploadService instance, DomainManager domainManager) {
        instance.domainManager = domainManager;
    }
}
