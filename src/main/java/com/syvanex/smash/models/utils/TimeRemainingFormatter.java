/*
 * Turns a remaining time in seconds into a rough text for display: under a minute, a number of
 * minutes, more than an hour, or empty text beyond a day.
 */
package com.syvanex.smash.models.utils;

import android.content.Context;

import com.syvanex.smash.R;

public class TimeRemainingFormatter {

    public static String remainingTime(Context context, double remainingTime) {
        String toPrint;

        if (remainingTime < 60) {
            toPrint = context.getString(R.string.less_a_minute);
        } else {
            // Seconds are rounded to whole minutes, so 150 seconds becomes 3 and selects the
            // minutes string with "3".
            long time = Math.round(remainingTime / 60);
            // 1440 minutes is one day; longer estimates show nothing.
            if (time > 1440) { // more than one day
                toPrint = "";
            } else if ((time > 1) && (time < 60)) {
                toPrint = context.getString(R.string.less_than_minutes, String.valueOf(time));
            } else if (time >= 60) {
                toPrint = context.getString(R.string.more_an_hour);
            } else {
                toPrint = context.getString(R.string.less_a_minute);
            }
        }

        return toPrint;
    }
}
