/*
 * Turns the gap between server time and a unit's last update, both given in seconds, into a
 * localized time-ago label and an active or inactive flag.
 */
package com.jalberix.gps_trace_orange.utils;

import android.content.Context;
import android.content.res.Resources;

import com.jalberix.gps_trace_orange.R;

public class TimeUtils {
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;
    private static final int TIME_TO_CONSIDER_INACTIVE = 5 * MINUTE;

    public static String getTimeAgo(Context context, long serverTime, long lastUpdateTime) {
        Resources resources = context.getResources();
        StringBuilder sb = new StringBuilder();
        // Both times are converted from seconds to milliseconds before subtracting; a negative
        // gap, where the update is ahead of the server clock, falls into just now.
        long time = serverTime * SECOND - lastUpdateTime * SECOND;

        if (time < MINUTE) {
            sb.append(resources.getString(R.string.just_now));
        } else if (time < 2 * MINUTE) {
            sb.append(resources.getString(R.string.minute_ago));
        } else if (time < 50 * MINUTE) {
            sb.append(time / MINUTE).append(" ").append(resources.getString(R.string.minutes_ago));
        } else if (time < 90 * MINUTE) {
            sb.append(resources.getString(R.string.hour_ago));
        } else if (time < 24 * HOUR) {
            sb.append(time / HOUR).append(" ").append(resources.getString(R.string.hours_ago));
        } else if (time < 48 * HOUR) {
            sb.append(resources.getString(R.string.yesterday));
        } else {
            // From 48 hours on, whole days are shown, so 259200 seconds gives 3.
            sb.append(time / DAY).append(" ").append(resources.getString(R.string.days_ago));
        }

        return sb.toString();
    }

    public static boolean isUnitActive(Context context, long serverTime, long lastUpdateTime) {
        long time = serverTime * SECOND - lastUpdateTime * SECOND;

        // A unit counts as active when its last update is less than five minutes behind server
        // time.
        return time < TIME_TO_CONSIDER_INACTIVE;
    }
}
