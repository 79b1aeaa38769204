package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import org.junit.Test;

public class StartAndLoginTest extends AppTestBase {
    @Test
    public void demoUserReachesMainScreenWithUnits() throws Exception {
        MainActivity main = openMain();
        assertNotNull(main);
        assertEquals(3, Session.getInstance().getItems(Unit.class).size());
    }
}
