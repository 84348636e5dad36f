/*
 * Adapts SmashModule.provideAppContext to a Factory that the component wraps for caching; each
 * get() asks the module again.
 */
package com.syvanex.smash.models.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SmashModule_ProvideAppContextFactory implements Factory<Context> {
  private final SmashModule module;

  public SmashModule_ProvideAppContextFactory(SmashModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideAppContext(module);
  }

  public static SmashModule_ProvideAppContextFactory create(SmashModule module) {
    return new SmashModule_ProvideAppContextFactory(module);
  }

  /**
   * Throws NullPointerException with this message if the module holds a null Context, for example
   * when it was built with null.
   */
  public static Context provideAppContext(SmashModule instance) {
    return Preconditions.checkNotNull(instance.provideAppContext(), "Cannot return null from a non"
        + "-@Nullable @Provides method");
  }
}
