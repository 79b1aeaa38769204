// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wialon.core.EventHandler;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An item of the session (a unit or the user). Its data comes from the server as JSON: "id",
 * "nm" (name), "prp" (custom properties); subclasses read more fields. An update is sent to the
 * server; once it accepts, the item changes and fires its event. Events the poll brings change
 * it the same way; an event fires only when a value really changes.
 */
public class Item {
    /** Data flags: separate bits, ORed into one mask. */
    public enum dataFlag {
        base(0x1), image(0x2);

        private final long value;

        dataFlag(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * changeName: sender the item, old and new name. changeCustomProperty: sender the property
     * name, old and new value. changeMeasureUnits: sender the user, old and new value.
     * itemDeleted: sender the item.
     */
    public enum events { changeName, changeCustomProperty, changeMeasureUnits, itemDeleted }

    public enum ItemType { avl_unit }

    public enum measureUnitsType {
        si(0);

        private final int value;

        measureUnitsType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum measureUnitsFlag {
        setMeasureUnits(0);

        private final int value;

        measureUnitsFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Long id;
    private volatile String name;
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private final Map<Enum<?>, Set<EventHandler>> listeners = new ConcurrentHashMap<>();

    Item(JsonObject data) {
        id = data.get("id").getAsLong();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCustomProperty(String name, String defaultValue) {
        String value = properties.get(name);
        return value != null ? value : defaultValue;
    }

    /** Adds the handler for these events; adding it twice has no further effect. */
    public void addListener(EventHandler handler, Enum<?>... types) {
        for (Enum<?> type : types) listeners.computeIfAbsent(type, t -> new CopyOnWriteArraySet<>()).add(handler);
    }

    /** Removes the handler for these events. */
    public void removeListener(EventHandler handler, Enum<?>... types) {
        for (Enum<?> type : types) {
            Set<EventHandler> set = listeners.get(type);
            if (set != null) set.remove(handler);
        }
    }

    public void updateName(String name, ResponseHandler handler) {
        update("item/update_name", RemoteHttpClient.params("name", name), handler);
    }

    public void updateCustomProperty(String name, String value, ResponseHandler handler) {
        update("item/update_custom_property", RemoteHttpClient.params("name", name, "value", value), handler);
    }

    /** Sends an update of this item; the reply holds the changed fields, merged on success. */
    void update(String svc, JsonObject params, ResponseHandler handler) {
        params.addProperty("itemId", id);
        RemoteHttpClient.getInstance().call(svc, params, handler, reply -> merge(reply.getAsJsonObject()));
    }

    /** Merges changed fields from the server and fires the events (internal to the stand-in). */
    public void merge(JsonObject data) {
        if (data.has("nm")) {
            String old = name;
            name = data.get("nm").getAsString();
            if (old != null && !old.equals(name)) {
                renamed();
                fire(events.changeName, this, old, name);
            }
        }
        if (data.has("prp") && data.get("prp").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("prp").entrySet()) {
                String key = e.getKey();
                String value = e.getValue().isJsonNull() ? null : e.getValue().getAsString();
                String old = properties.get(key);
                if (Objects.equals(old, value)) continue;
                if (value == null) properties.remove(key);
                else properties.put(key, value);
                fire(events.changeCustomProperty, key, old, value);
            }
        }
    }

    void renamed() {
    }

    /** Calls the handlers of this event type (internal to the stand-in). */
    public void fire(Enum<?> type, Object sender, Object oldData, Object newData) {
        Set<EventHandler> handlers = listeners.get(type);
        if (handlers == null) return;
        for (EventHandler h : handlers) {
            try {
                h.onEvent(type, sender, oldData, newData);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    static String string(JsonObject data, String key) {
        JsonElement e = data.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
