package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalberix.gps_trace_orange.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {
    @Test
    public void timeAgoAndActivityFollowTheirRanges() {
        Context context = RuntimeEnvironment.getApplication();
        long now = 1_700_000_000L;
        Object[][] cases = {
                {-30, "just now"}, {59, "just now"}, {60, "a minute ago"}, {119, "a minute ago"},
                {120, "2 minutes ago"}, {2999, "49 minutes ago"}, {3000, "an hour ago"}, {5399, "an hour ago"},
                {5400, "1 hours ago"}, {86399, "23 hours ago"}, {86400, "yesterday"}, {172799, "yesterday"},
                {172800, "2 days ago"}, {3_000_000, "34 days ago"}};
        for (Object[] c : cases) {
            assertEquals("seconds ago: " + c[0], c[1], TimeUtils.getTimeAgo(context, now, now - (Integer) c[0]));
        }
        assertTrue(TimeUtils.isUnitActive(context, now, now + 10));
        assertTrue(TimeUtils.isUnitActive(context, now, now - 299));
        assertFalse(TimeUtils.isUnitActive(context, now, now - 300));
    }
}
