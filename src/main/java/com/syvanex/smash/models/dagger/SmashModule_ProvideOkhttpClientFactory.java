/*
 * Adapts SmashModule.provideOkhttpClient to a Factory; the component does not cache it, so each
 * get() yields a newly built client.
 */
package com.syvanex.smash.models.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class SmashModule_ProvideOkhttpClientFactory implements Factory<OkHttpClient> {
  private final SmashModule module;

  public SmashModule_ProvideOkhttpClientFactory(SmashModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideOkhttpClient(module);
  }

  public static SmashModule_ProvideOkhttpClientFactory create(SmashModule module) {
    return new SmashModule_ProvideOkhttpClientFactory(module);
  }

  /**
   * A null client from the module becomes a NullPointerException with this message instead of
   * being passed on.
   */
  public static OkHttpClient provideOkhttpClient(SmashModule instance) {
    return Preconditions.checkNotNull(instance.provideOkhttpClient(), "Cannot return null from a "
        + "non-@Nullable @Provides method");
  }
}
