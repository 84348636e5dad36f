/*
 * Sets the package-visible sharedPreferences field on an already-built CredentialManager, taking
 * the value from a Provider. The static helper lets the factory inject the field without creating
 * an injector object.
 */
package com.syvanex.smash.models.managers;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CredentialManager_MembersInjector implements MembersInjector<CredentialManager> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public CredentialManager_MembersInjector(Provider<SharedPreferences> sharedPreferencesProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  public static MembersInjector<CredentialManager> create(
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new CredentialManager_MembersInjector(sharedPreferencesProvider);
  }

  @Override
  public void injectMembers(CredentialManager instance) {
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
  }

  public static void injectSharedPreferences(CredentialManager instance,
      SharedPreferences sharedPreferences) {
    // A direct field write, which works because the field has package access and both classes
    // share the package.
    instance.sharedPreferences = sharedPreferences;
  }
}
