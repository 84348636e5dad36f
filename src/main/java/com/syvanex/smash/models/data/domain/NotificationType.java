/*
 * Wraps the notification type string read from the JSON key default.
 */
package com.syvanex.smash.models.data.domain;

import com.google.gson.annotations.SerializedName;

public class NotificationType {

    @SerializedName("default")
    private String type;

    public String getType() {
        return type;
    }
}
