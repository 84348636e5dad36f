/*
 * Groups transfer settings: preview type, availability duration and notification type. Each is a
 * wrapper whose value is read from a JSON key named default.
 */
package com.syvanex.smash.models.data.domain;

public class Transfer {

    private Preview preview;
    private AvailabilityDuration availabilityDuration;
    private NotificationType notificationType;

    public Preview getPreview() {
        return preview;
    }

    public AvailabilityDuration getAvailabilityDuration() {
        return availabilityDuration;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }
}
