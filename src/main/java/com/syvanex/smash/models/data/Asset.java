/*
 * Holds one asset record; of its fields, only the source URL can be read.
 */
package com.syvanex.smash.models.data;

public class Asset {
    private String id;
    private String sourceId;
    private String sourceUrl;
    private String thumbnail;
    private String type;

    /*
    Getters
     */

    public String getSourceUrl() {
        return sourceUrl;
    }
}
