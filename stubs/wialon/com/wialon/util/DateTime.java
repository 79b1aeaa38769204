// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.util;

import com.wialon.core.Session;
import com.wialon.item.User;

/**
 * Time zone of the current user, read from the user's "tz" property: an int whose bits 16-27
 * hold the DST choice and whose other bits hold the zone offset.
 */
public class DateTime {
    /** The whole "tz" value; 0 without a user or a numeric property. */
    public static int getTimezone() {
        User user = Session.getInstance().getCurrUser();
        String tz = user == null ? null : user.getCustomProperty("tz", null);
        try {
            return tz == null ? 0 : (int) Long.parseLong(tz.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The zone part of "tz", without the DST bits. */
    public static int getTimezoneOffset() {
        return getTimezone() & 0xf000ffff;
    }
}
