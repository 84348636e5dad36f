/*
 * Dagger factory for UserAuthentication: create returns a shared factory, while get and
 * newInstance each construct a new object, so sharing one instance depends on the component that
 * calls get.
 */
package com.syvanex.smash.models.data;

import dagger.internal.Factory;

public final class UserAuthentication_Factory implements Factory<UserAuthentication> {
  private static final UserAuthentication_Factory INSTANCE = new UserAuthentication_Factory();

  @Override
  public UserAuthentication get() {
    return new UserAuthentication();
  }

  public static UserAuthentication_Factory create() {
    return INSTANCE;
  }

  public static UserAuthentication newInstance() {
    return new UserAuthentication();
  }
}
