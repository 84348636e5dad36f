/*
 * Pairs a background asset and a logo asset, both read-only; the id field has no getter.
 */
package com.syvanex.smash.models.data;

public class Customization {
    private Asset background;
    private String id;
    private Asset logo;

    /*
    Getters
     */

    public Asset getLogo() {
        return logo;
    }

    public Asset getBackground() {
        return background;
    }
}
