/*
 * Adapts SmashModule.provideSharedPreferences to a Factory; the component wraps it in DoubleCheck,
 * so the module method runs once per component.
 */
package com.syvanex.smash.models.dagger;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SmashModule_ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final SmashModule module;

  public SmashModule_ProvideSharedPreferencesFactory(SmashModule module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    return provideSharedPreferences(module);
  }

  public static SmashModule_ProvideSharedPreferencesFactory create(SmashModule module) {
    return new SmashModule_ProvideSharedPreferencesFactory(module);
  }

  /**
   * If the module returns null from SharedStorage.getPrivateShared, this throws
   * NullPointerException with the message below instead of returning null.
   */
  public static SharedPreferences provideSharedPreferences(SmashModule instance) {
    return Preconditions.checkNotNull(instance.provideSharedPreferences(), "Cannot return null from "
        + "a non-@Nullable @Provides method");
  }
}
