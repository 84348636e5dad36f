/*
 * Dagger factory for Domain: create returns a shared, stateless factory, while get and newInstance
 * each build a new, empty Domain.
 */
package com.syvanex.smash.models.data.domain;

import dagger.internal.Factory;

public final class Domain_Factory implements Factory<Domain> {
  private static final Domain_Factory INSTANCE = new Domain_Factory();

  @Override
  public Domain get() {
    return new Domain();
  }

  public static Domain_Factory create() {
    return INSTANCE;
  }

  public static Domain newInstance() {
    return new Domain();
  }
}
