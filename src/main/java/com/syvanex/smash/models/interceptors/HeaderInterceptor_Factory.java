/*
 * Dagger Factory that creates a new HeaderInterceptor on each get(). It stores the two providers
 * unresolved and pulls the UserAuthentication and the Context from them only when get() runs.
 */
package com.syvanex.smash.models.interceptors;

import android.content.Context;

import com.syvanex.smash.models.data.UserAuthentication;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HeaderInterceptor_Factory implements Factory<HeaderInterceptor> {
  private final Provider<UserAuthentication> userProvider;

  private final Provider<Context> contextProvider;

  public HeaderInterceptor_Factory(Provider<UserAuthentication> userProvider,
      Provider<Context> contextProvider) {
    this.userProvider = userProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HeaderInterceptor get() {
    return newInstance(userProvider.get(), contextProvider.get());
  }

  public static HeaderInterceptor_Factory create(Provider<UserAuthentication> userProvider,
      Provider<Context> contextProvider) {
    return new HeaderInterceptor_Factory(userProvider, contextProvider);
  }

  /**
   * Static route for callers that already hold both dependencies; get() goes through it as well.
   */
  public static HeaderInterceptor newInstance(UserAuthentication user, Context context) {
    return new HeaderInterceptor(user, context);
  }
}
