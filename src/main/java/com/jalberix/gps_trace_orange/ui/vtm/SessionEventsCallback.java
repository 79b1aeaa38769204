/*
 * Session listener that registers itself on a Session and reduces every event it receives,
 * whatever its type or data, to a single onSessionEvent call.
 */
package com.jalberix.gps_trace_orange.ui.vtm;

import com.wialon.core.EventHandler;
import com.wialon.core.Session;

abstract public class SessionEventsCallback implements EventHandler {
    /**
     * Register callback.
     */
    public final void register(Session session) {
        session.addListener(this);
    }

    @Override
    public void onEvent(Enum type, Object sender, Object oldData, Object newData) {
        onSessionEvent();
    }

    abstract public void onSessionEvent();
}
