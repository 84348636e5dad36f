/*
 * Converts the JSON default day count to seconds; 2 days gives 172800, and a null count throws.
 */
package com.syvanex.smash.models.data.domain;

import com.google.gson.annotations.SerializedName;

public class AvailabilityDuration {

    @SerializedName("default")
    private Integer numberOfDays;

    public Integer getNumberOfSeconds() {
        return numberOfDays * (60 * 60 * 24);
    }
}
