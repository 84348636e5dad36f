/*
 * Dagger members injector for TransferUploadHelper: it holds one provider per @Inject field and,
 * on injection, writes a freshly obtained value into each of the four fields.
 */
package com.syvanex.smash.models.helpers;

import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TransferUploadHelper_MembersInjector implements MembersInjector<TransferUploadHelper> {
  private final Provider<CredentialManager> credentialManagerProvider;

  private final Provider<CustomizationHelper> customizationHelperProvider;

  private final Provider<PromotionHelper> promotionHelperProvider;

  private final Provider<DomainManager> domainManagerProvider;

  public TransferUploadHelper_MembersInjector(
      Provider<CredentialManager> credentialManagerProvider,
      Provider<CustomizationHelper> customizationHelperProvider,
      Provider<PromotionHelper> promotionHelperProvider,
      Provider<DomainManager> domainManagerProvider) {
    this.credentialManagerProvider = credentialManagerProvider;
    this.customizationHelperProvider = customizationHelperProvider;
    this.promotionHelperProvider = promotionHelperProvider;
    this.domainManagerProvider = domainManagerProvider;
  }

  /**
   * Static factory that builds the injector from the same four providers as the constructor.
   */
  public static MembersInjector<TransferUploadHelper> create(
      Provider<CredentialManager> credentialManagerProvider,
      Provider<CustomizationHelper> customizationHelperProvider,
      Provider<PromotionHelper> promotionHelperProvider,
      Provider<DomainManager> domainManagerProvider) {
    return new TransferUploadHelper_MembersInjector(credentialManagerProvider, customizationHelperProvider, promotionHelperProvider, domainManagerProvider);
  }

  @Override
  public void injectMembers(TransferUploadHelper instance) {
    injectCredentialManager(instance, credentialManagerProvider.get());
    injectCustomizationHelper(instance, customizationHelperProvider.get());
    injectPromotionHelper(instance, promotionHelperProvider.get());
    injectDomainManager(instance, domainManagerProvider.get());
  }

  /**
   * Assigns the field directly, which needs the field to be visible from this package and so not
   * private.
   */
  public static void injectCredentialManager(TransferUploadHelper instance,
      CredentialManager credentialManager) {
    instance.credentialManager = credentialManager;
  }

  public static void injectCustomizationHelper(TransferUploadHelper instance,
      CustomizationHelper customizationHelper) {
    instance.customizationHelper = customizationHelper;
  }

  public static void injectPromotionHelper(TransferUploadHelper instance,
      PromotionHelper promotionHelper) {
    instance.promotionHelper = promotionHelper;
  }

  public static void injectDomainManager(TransferUploadHelper instance,
      DomainManager domainManager) {
    instance.domainManager = domainManager;
  }
}
