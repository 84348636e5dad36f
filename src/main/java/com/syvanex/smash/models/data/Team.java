/*
 * Team record exposing its domain and id, with an injectable no-argument constructor.
 */
package com.syvanex.smash.models.data;

import javax.inject.Inject;

public class Team {

    /*
    Variables
     */

    private String domain;
    private String id;

    /**
     * Team_Factory builds instances through this constructor.
     */
    @Inject
    public Team() { }

    public void update(Team team) {
    }

    /*
    Getters
     */

    public String getDomain() {
        return domain;
    }

    public String getId() {
        return id;
    }
}
