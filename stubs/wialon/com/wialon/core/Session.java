// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static com.wialon.remote.RemoteHttpClient.params;

/**
 * The one session with the server: its id, the current user, the server time, the features and
 * the units (one live list in name order; units are added, removed and re-sorted in it). All
 * requests go through RemoteHttpClient and their handlers run on the SDK's worker thread. After
 * setEvtPollInterval the server is asked for events at that interval while a session is open:
 * {"tm":secs,"events":[{"i":id,"t":"u","d":{changed fields}} or {"i":id,"t":"d"}],"features":{..}}.
 */
public class Session {
    /** serverUpdated after every poll, featuresUpdated when the features changed, invalidSession
     * when the server no longer knows the session. Sender: the session. */
    public enum events { serverUpdated, featuresUpdated, invalidSession }

    public enum GisType { RENDER }

    private static final Session INSTANCE = new Session();
    private static final int ERROR_INVALID_SESSION = 1;

    private final Gson gson = new Gson();
    private final JsonParser jsonParser = new JsonParser();
    private final Map<Enum<?>, Set<EventHandler>> listeners = new ConcurrentHashMap<>();
    private volatile String sid;
    private volatile String baseUrl;
    private volatile User currUser;
    private volatile long serverTime;
    private volatile JsonObject features = new JsonObject();
    private volatile CopyOnWriteArrayList<Unit> units = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> poller;

    public static Session getInstance() {
        return INSTANCE;
    }

    /** Names the server the app means; requests go to the stubs.server setting all the same. */
    public void initSession(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The session id, or null when no session is open. */
    public String getId() {
        return sid;
    }

    public User getCurrUser() {
        return currUser;
    }

    /** Server time in seconds, from the login and the last poll. */
    public long getServerTime() {
        return serverTime;
    }

    public Gson getGson() {
        return gson;
    }

    public JsonParser getJsonParser() {
        return jsonParser;
    }

    /** Base address of the map tiles: the stand-in server. */
    public String getBaseGisUrl(GisType type) {
        return RemoteHttpClient.serverBase();
    }

    /** The feature's value, 0 when the account does not have it. */
    public int checkFeature(String name) {
        JsonElement value = features.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : 0;
    }

    /**
     * The session's units as one live list in name order (empty until updateDataFlags asks for
     * them); other types: an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T extends Item> List<T> getItems(Class<T> type) {
        return type.isAssignableFrom(Unit.class) ? (List<T>) units : new ArrayList<T>();
    }

    public Item getItem(long id) {
        for (Unit u : units) if (u.getId() == id) return u;
        User user = currUser;
        return user != null && user.getId() == id ? user : null;
    }

    /** No event types: all of the session's events. */
    public void addListener(EventHandler handler, Enum<?>... types) {
        for (Enum<?> type : types.length == 0 ? events.values() : types) {
            listeners.computeIfAbsent(type, t -> new CopyOnWriteArraySet<>()).add(handler);
        }
    }

    public void removeListener(EventHandler handler, Enum<?>... types) {
        for (Enum<?> type : types.length == 0 ? events.values() : types) {
            Set<EventHandler> set = listeners.get(type);
            if (set != null) set.remove(handler);
        }
    }

    /**
     * Opens a new session: a new user object and an empty unit list; the session listeners of the
     * previous session are dropped. Errors: 8 wrong user or password, 7 access denied.
     */
    public void login(String user, String password, ResponseHandler handler) {
        RemoteHttpClient.getInstance().call("core/login", params("user", user, "password", password, "sid", null),
                handler, reply -> {
                    JsonObject o = reply.getAsJsonObject();
                    listeners.clear();
                    units = new CopyOnWriteArrayList<>();
                    currUser = new User(o.getAsJsonObject("user"));
                    features = o.has("features") ? o.getAsJsonObject("features") : new JsonObject();
                    serverTime = o.get("tm").getAsLong();
                    sid = o.get("eid").getAsString();
                });
    }

    /** Closes the session at once (getId() is null from now on) and tells the server. */
    public void logout(ResponseHandler handler) {
        String old = sid;
        sid = null;
        RemoteHttpClient.getInstance().call("core/logout", params("sid", old), handler, null);
    }

    /** Asks for items with data flags; the reply (a JSON array of items) fills the unit list. */
    public void updateDataFlags(UpdateSpec[] specs, ResponseHandler handler) {
        JsonArray list = new JsonArray();
        for (UpdateSpec spec : specs) list.add(gson.toJsonTree(spec));
        RemoteHttpClient.getInstance().call("core/update_data_flags", params("spec", list), handler, reply -> {
            for (JsonElement e : reply.getAsJsonArray()) addOrMerge(e.getAsJsonObject());
        });
    }

    /** Reply: a JSON array of {"id","name","hw_category"} (hw_category only with includeType). */
    public void getHwTypes(String filterType, String filterValue, boolean includeType, ResponseHandler handler) {
        RemoteHttpClient.getInstance().call("core/get_hw_types",
                params("filterType", filterType, "filterValue", filterValue, "includeType", includeType), handler, null);
    }

    /** Reply: {"settings":{"combined":{"services":{name:{"cost":".."}}}}, ...}. */
    public void getAccountData(boolean full, ResponseHandler handler) {
        RemoteHttpClient.getInstance().call("core/get_account_data", params("type", full ? 2 : 1), handler, null);
    }

    /** Creates a unit; on success it joins the unit list and onSuccessSearch gets it. */
    public void createUnit(User creator, String name, long hwTypeId, long dataFlags, final SearchResponseHandler handler) {
        final Unit[] created = new Unit[1];
        RemoteHttpClient.getInstance().call("core/create_unit", params("creatorId", creator == null ? null : creator.getId(),
                "name", name, "hwTypeId", hwTypeId, "dataFlags", dataFlags), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (handler != null) handler.onSuccessSearch(created[0]);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                if (handler != null) handler.onFailure(errorCode, throwableError);
            }
        }, reply -> created[0] = addOrMerge(reply.getAsJsonObject().getAsJsonObject("item")));
    }

    /** Deletes the item; on success it leaves the unit list and fires itemDeleted. */
    public void deleteItem(final Item item, ResponseHandler handler) {
        RemoteHttpClient.getInstance().call("item/delete_item", params("itemId", item.getId()), handler,
                reply -> removeItem(item));
    }

    /** Polls for events every intervalMs while a session is open (replaces an earlier interval). */
    public synchronized void setEvtPollInterval(int intervalMs) {
        if (poller != null) poller.cancel(false);
        poller = intervalMs <= 0 ? null : RemoteHttpClient.worker()
                .scheduleWithFixedDelay(this::poll, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        String current = sid;
        if (current == null) return;
        try {
            JsonElement reply;
            try {
                reply = RemoteHttpClient.getInstance().request("core/events", params("sid", current));
            } catch (IOException e) {
                return; // server not reached: try again at the next poll
            }
            if (!current.equals(sid) || !reply.isJsonObject()) return;
            JsonObject o = reply.getAsJsonObject();
            if (o.has("error")) {
                if (o.get("error").getAsInt() == ERROR_INVALID_SESSION) {
                    sid = null;
                    fire(events.invalidSession, null, null);
                }
                return;
            }
            long oldTime = serverTime;
            serverTime = o.get("tm").getAsLong();
            for (JsonElement e : o.getAsJsonArray("events")) {
                JsonObject ev = e.getAsJsonObject();
                Item item = getItem(ev.get("i").getAsLong());
                if (item == null) continue;
                if ("d".equals(ev.get("t").getAsString())) removeItem(item);
                else item.merge(ev.getAsJsonObject("d"));
            }
            if (o.has("features") && !o.get("features").equals(features)) {
                JsonObject old = features;
                features = o.getAsJsonObject("features");
                fire(events.featuresUpdated, old, features);
            }
            fire(events.serverUpdated, oldTime, serverTime);
        } catch (RuntimeException e) {
            e.printStackTrace(); // a bad reply must not stop the polling
        }
    }

    private Unit addOrMerge(JsonObject data) {
        Item known = getItem(data.get("id").getAsLong());
        if (known instanceof Unit) {
            known.merge(data);
            return (Unit) known;
        }
        Unit unit = new Unit(data);
        int at = 0;
        while (at < units.size() && Unit.NAME_ORDER.compare(units.get(at), unit) < 0) at++;
        units.add(at, unit);
        return unit;
    }

    private void removeItem(Item item) {
        if (item instanceof Unit && units.remove(item)) item.fire(Item.events.itemDeleted, item, null, null);
    }

    private void fire(events type, Object oldData, Object newData) {
        Set<EventHandler> handlers = listeners.get(type);
        if (handlers == null) return;
        for (EventHandler h : handlers) {
            try {
                h.onEvent(type, this, oldData, newData);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
