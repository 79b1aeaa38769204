/*
 * Unit listener that subscribes to four events (message parameter change, icon change, name change
 * and deletion) and dispatches each received event to the matching abstract handler, casting the
 * sender to Unit.
 */
package com.jalberix.gps_trace_orange.ui.vtm;

import com.wialon.core.EventHandler;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;

abstract public class UnitEventsCallback implements EventHandler {
    /**
     * register and unregister pass this same array, so the listener is removed from exactly the
     * events it was added for.
     */
    private final Enum[] PROCESSED_EVENTS = {
            Unit.events.changeMessageParams,
            ItemIcon.events.changeIcon,
            Item.events.changeName,
            Item.events.itemDeleted,
    };

    /**
     * Register callback.
     */
    public final void register(Unit unit) {
            unit.addListener(this, PROCESSED_EVENTS);
    }

    /**
     * Unregister callback.
     */
    public final void unregister(Unit unit) {
        unit.removeListener(this, PROCESSED_EVENTS);
    }

    @Override
    public void onEvent(Enum type, Object sender, Object oldData, Object newData) {
        // Each check is independent, so an event type matching none of the four is ignored.
        if (type.equals(Unit.events.changeMessageParams)) {
            onChangeMessageParams((Unit)sender);
        }
        if (type.equals(ItemIcon.events.changeIcon)) {
            onChangeIcon((Unit)sender);
        }
        if (type.equals(Item.events.changeName)) {
            onChangeName((Unit)sender);
        }
        if (type.equals(Item.events.itemDeleted)) {
            onItemDeleted((Unit)sender);
        }
    }

    abstract public void onChangeMessageParams(Unit unit);
    abstract public void onChangeIcon(Unit unit);
    abstract public void onChangeName(Unit unit);
    abstract public void onItemDeleted(Unit unit);
}
