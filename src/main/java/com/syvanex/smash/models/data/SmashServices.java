package com.syvanex.smash.models.data;

/**
 * One entry of the discovery response's "services" array, read by Gson.
 */
public class SmashServices {
    private String name;
    private String region;
    private String url;

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getUrl() {
        return url;
    }
}
