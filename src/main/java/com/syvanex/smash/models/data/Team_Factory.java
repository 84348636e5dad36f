/*
 * Dagger factory for Team: create returns one shared, stateless factory, while get and newInstance
 * each build a new Team.
 */
package com.syvanex.smash.models.data;

import dagger.internal.Factory;

public final class Team_Factory implements Factory<Team> {
  private static final Team_Factory INSTANCE = new Team_Factory();

  @Override
  public Team get() {
    return new Team();
  }

  public static Team_Factory create() {
    return INSTANCE;
  }

  public static Team newInstance() {
    return new Team();
  }
}
