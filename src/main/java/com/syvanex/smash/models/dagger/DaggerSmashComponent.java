/*
 * Builds the app's object graph from one SmashModule and hands out its objects in two ways: by
 * filling fields of the activities, service and helper passed to the inject methods, or by
 * building a HeaderInterceptor on request. initialize wraps most factories in DoubleCheck, so each
 * of those objects is created once, on first get(), and shared afterwards; the OkHttp client and
 * the two helpers are not cached. Obtain an instance through builder(), set the module, then call
 * build(); every inject call reads providers that initialize has already filled.
 */
package com.syvanex.smash.models.dagger;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvanex.smash.controllers.LoginActivity;
import com.syvanex.smash.controllers.LoginActivity_MembersInjector;
import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MainActivity_MembersInjector;
import com.syvanex.smash.controllers.SplashScreenActivity;
import com.syvanex.smash.controllers.SplashScreenActivity_MembersInjector;
import com.syvanex.smash.controllers.UploadService;
import com.syvanex.smash.controllers.UploadService_MembersInjector;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.data.UserAuthentication_Factory;
import com.syvanex.smash.models.data.domain.Domain_Factory;
import com.syvanex.smash.models.helpers.CustomizationHelper;
import com.syvanex.smash.models.helpers.PromotionHelper;
import com.syvanex.smash.models.helpers.TransferUploadHelper;
import com.syvanex.smash.models.helpers.TransferUploadHelper_MembersInjector;
import com.syvanex.smash.models.interceptors.HeaderInterceptor;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.Config_Factory;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.CredentialManager_Factory;
import com.syvanex.smash.models.managers.CredentialManager_MembersInjector;
import com.syvanex.smash.models.managers.DomainManager;
import com.syvanex.smash.models.managers.DomainManager_Factory;
import com.syvanex.smash.models.managers.ServicesManager;
import com.syvanex.smash.models.managers.ServicesManager_Factory;
import com.syvanex.smash.models.managers.WebClient;
import com.syvanex.smash.models.managers.WebClient_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class DaggerSmashComponent implements SmashComponent {
  /**
   * Cached by DoubleCheck, so every consumer receives the same SharedPreferences from SmashModule.
   */
  private Provider<SharedPreferences> provideSharedPreferencesProvider;

  /**
   * Left uncached: each get() calls SmashModule.provideOkhttpClient again and returns a new
   * client.
   */
  private Provider<OkHttpClient> provideOkhttpClientProvider;

  private Provider<WebClient> webClientProvider;

  private Provider<UserAuthentication> userAuthenticationProvider;

  private Provider<CredentialManager> credentialManagerProvider;

  private Provider<DomainManager> domainManagerProvider;

  private Provider<ServicesManager> servicesManagerProvider;

  private Provider<Config> configProvider;

  /**
   * Read only by getHeaderInterceptor, which pairs the cached context with the cached
   * UserAuthentication.
   */
  private Provider<Context> provideAppContextProvider;

  private DaggerSmashComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each provider is assigned before any factory that takes it, because create stores the field's
   * current value. Moving a line up, for example CredentialManager above WebClient, would hand
   * that factory a null provider. Factories only capture providers here, so no object is built
   * until the first get().
   */
  private void initialize(final Builder builder) {
    this.provideSharedPreferencesProvider =
        DoubleCheck.provider(
            SmashModule_ProvideSharedPreferencesFactory.create(builder.smashModule));
    this.provideOkhttpClientProvider =
        SmashModule_ProvideOkhttpClientFactory.create(builder.smashModule);
    // Every factory below receives this cached provider, so all of them get the same WebClient
    // instance.
    this.webClientProvider =
        DoubleCheck.provider(WebClient_Factory.create(provideOkhttpClientProvider));
    this.userAuthenticationProvider =
        DoubleCheck.provider(UserAuthentication_Factory.create());
    // CredentialManager needs WebClient, UserAuthentication, a Domain factory and
    // SharedPreferences. ServicesManager and Config in turn take it, so it must be set up before
    // them.
    this.credentialManagerProvider =
        DoubleCheck.provider(
            CredentialManager_Factory.create(
                webClientProvider,
                userAuthenticationProvider,
                Domain_Factory.create(),
                provideSharedPreferencesProvider));
    this.domainManagerProvider =
        DoubleCheck.provider(DomainManager_Factory.create(webClientProvider));
    this.servicesManagerProvider =
        DoubleCheck.provider(
            ServicesManager_Factory.create(webClientProvider, credentialManagerProvider));
    // Config comes last because it needs the credential, services and domain managers.
    this.configProvider =
        DoubleCheck.provider(
            Config_Factory.create(
                credentialManagerProvider, servicesManagerProvider, domainManagerProvider));
    this.provideAppContextProvider =
        DoubleCheck.provider(SmashModule_ProvideAppContextFactory.create(builder.smashModule));
  }

  /**
   * Not cached: each call creates a new CustomizationHelper around the shared WebClient, and
   * getPromotionHelper below does the same for PromotionHelper.
   */
  private CustomizationHelper getCustomizationHelper() {
    return new CustomizationHelper(webClientProvider.get());
  }

  private PromotionHelper getPromotionHelper() {
    return new PromotionHelper(webClientProvider.get());
  }

  @Override
  public void inject(HeaderInterceptor headerInterceptor) {
    // Nothing need to do here
  }

  @Override
  public void inject(Config config) {
    // Nothing need to do here
  }

  @Override
  public void inject(CredentialManager credentialManager) {
    // Fills only the SharedPreferences field of the passed instance, from the same cached provider
    // given to the CredentialManager factory.
    injectCredentialManager(credentialManager);
  }

  @Override
  public void inject(DomainManager domainManager) {
    // Nothing need to do here
  }

  @Override
  public void inject(ServicesManager servicesManager) {
    // Nothing need to do here
  }

  @Override
  public void inject(WebClient webClient) {
    // Nothing need to do here
  }

  @Override
  public void inject(TransferUploadHelper transferUploadHelper) {
    // Each call gets the shared CredentialManager and DomainManager but brand-new
    // CustomizationHelper and PromotionHelper objects.
    injectTransferUploadHelper(transferUploadHelper);
  }

  @Override
  public void inject(UploadService uploadService) {
    injectUploadService(uploadService);
  }

  @Override
  public void inject(SplashScreenActivity splashScreenActivity) {
    injectSplashScreenActivity(splashScreenActivity);
  }

  @Override
  public void inject(LoginActivity loginActivity) {
    injectLoginActivity(loginActivity);
  }

  @Override
  public void inject(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  @Override
  public HeaderInterceptor getHeaderInterceptor() {
    // Creates a new interceptor on every call, though each one holds the same cached
    // UserAuthentication and Context.
    return new HeaderInterceptor(userAuthenticationProvider.get(), provideAppContextProvider.get());
  }

  /**
   * Returns the instance it received; the public inject methods ignore that return value.
   */
  private CredentialManager injectCredentialManager(CredentialManager instance) {
    CredentialManager_MembersInjector.injectSharedPreferences(instance,
        provideSharedPreferencesProvider.get());
    return instance;
  }

  private TransferUploadHelper injectTransferUploadHelper(TransferUploadHelper instance) {
    TransferUploadHelper_MembersInjector.injectCredentialManager(instance,
        credentialManagerProvider.get());
    TransferUploadHelper_MembersInjector.injectCustomizationHelper(instance,
        getCustomizationHelper());
    TransferUploadHelper_MembersInjector.injectPromotionHelper(instance, getPromotionHelper());
    TransferUploadHelper_MembersInjector.injectDomainManager(instance, domainManagerProvider.get());
    return instance;
  }

  private UploadService injectUploadService(UploadService instance) {
    // Requesting Config here builds, on first use, the credential, services and domain managers it
    // depends on.
    UploadService_MembersInjector.injectConfig(instance, configProvider.get());
    UploadService_MembersInjector.injectCredentialManager(instance, credentialManagerProvider.get());
    UploadService_MembersInjector.injectDomainManager(instance, domainManagerProvider.get());
    return instance;
  }

  private SplashScreenActivity injectSplashScreenActivity(SplashScreenActivity instance) {
    SplashScreenActivity_MembersInjector.injectCredentialManager(instance,
        credentialManagerProvider.get());
    SplashScreenActivity_MembersInjector.injectConfig(instance, configProvider.get());
    return instance;
  }

  private LoginActivity injectLoginActivity(LoginActivity instance) {
    LoginActivity_MembersInjector.injectCredentialManager(instance, credentialManagerProvider.get());
    LoginActivity_MembersInjector.injectServicesManager(instance, servicesManagerProvider.get());
    LoginActivity_MembersInjector.injectDomainManager(instance, domainManagerProvider.get());
    LoginActivity_MembersInjector.injectConfig(instance, configProvider.get());
    return instance;
  }

  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivity_MembersInjector.injectCredentialManager(instance, credentialManagerProvider.get());
    MainActivity_MembersInjector.injectDomainManager(instance, domainManagerProvider.get());
    MainActivity_MembersInjector.injectServicesManager(instance, servicesManagerProvider.get());
    MainActivity_MembersInjector.injectConfig(instance, configProvider.get());
    return instance;
  }

  /**
   * Collects the one required SmashModule; build fails with IllegalStateException if smashModule
   * was never called.
   */
  public static final class Builder {
    private SmashModule smashModule;

    private Builder() {
    }

    public Builder smashModule(SmashModule smashModule) {
      // Passing null throws NullPointerException here instead of being stored.
      this.smashModule = Preconditions.checkNotNull(smashModule);
      return this;
    }

    public SmashComponent build() {
      Preconditions.checkBuilderRequirement(smashModule, SmashModule.class);
      return new DaggerSmashComponent(this);
    }
  }
}
