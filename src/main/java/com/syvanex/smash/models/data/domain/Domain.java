/*
 * Mutable domain settings: name, team, region, background and logo assets, and options, with an
 * injectable constructor. update overwrites every field from another Domain through its getters,
 * and clear resets them all to null, so the same injected instance can be refilled.
 */
package com.syvanex.smash.models.data.domain;

import com.syvanex.smash.models.data.Asset;

import javax.inject.Inject;

public class Domain {

    /*
    Variables
     */

    private String domain;
    private String team;
    private String region;
    private Asset background;
    private Asset logo;
    private Options options;

    @Inject
    public Domain() {

    }

    /*
    Getters
     */

    public String getName() {
        return domain;
    }

    public String getTeam() {
        return team;
    }

    public String getRegion() {
        return region;
    }

    public Asset getBackground() {
        return background;
    }

    public Asset getLogo() {
        return logo;
    }

    /**
     * Copies every field, options included, so nothing of an earlier domain is kept.
     */
    public void update(Domain domain) {
        // getName returns the domain field, so the copy lines up even though the getter name
        // differs.
        this.domain = domain.getName();
        this.team = domain.getTeam();
        this.region = domain.getRegion();
        this.background = domain.getBackground();
        this.logo = domain.getLogo();
        this.options = domain.getOptions();
    }

    /**
     * After this, every getter returns null, so code that reaches into getOptions() or the assets
     * must check for null first.
     */
    public void clear() {
        this.domain = null;
        this.team = null;
        this.region = null;
        this.background = null;
        this.logo = null;
        this.options = null;
    }

    public Options getOptions() {
        return options;
    }
}
