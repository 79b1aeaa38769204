/*
 * User listener for custom-property and measure-unit changes that dispatches each change to its
 * handler with the sender passed uncast; a null user makes register and unregister do nothing.
 */
package com.jalberix.gps_trace_orange.ui.vtm;

import com.wialon.core.EventHandler;
import com.wialon.item.Item;
import com.wialon.item.User;

abstract public class UserEventsCallback implements EventHandler {
    /**
     * Shared by register and unregister so removal matches the events added.
     */
    private final Enum[] PROCESSED_EVENTS = {
            Item.events.changeCustomProperty,
            Item.events.changeMeasureUnits,
    };

    /**
     * Register callback.
     */
    public final void register(User user) {
        if (user != null) {
            user.addListener(this, PROCESSED_EVENTS);
        }
    }

    /**
     * Unregister callback.
     */
    public final void unregister(User user) {
        if (user != null) {
            user.removeListener(this, PROCESSED_EVENTS);
        }
    }

    @Override
    public void onEvent(Enum type, Object sender, Object oldData, Object newData) {
        // Any other event type is ignored.
        if (type.equals(Item.events.changeCustomProperty)) {
            onChangeCustomProperty(sender);
        }
        if (type.equals(Item.events.changeMeasureUnits)) {
            onChangeMeasureUnits(sender);
        }
    }

    abstract public void onChangeCustomProperty(Object sender);
    abstract public void onChangeMeasureUnits(Object sender);
}
