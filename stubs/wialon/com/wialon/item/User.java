// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

/** The logged-in user; besides the item fields the server sends "mu" (measure units). */
public class User extends Item {
    private volatile int measureUnits;

    /** Built by the session from the server's data (internal to the stand-in). */
    public User(JsonObject data) {
        super(data);
        merge(data);
    }

    public int getMeasureUnits() {
        return measureUnits;
    }

    public void updateMeasureUnits(int type, int flags, ResponseHandler handler) {
        update("user/update_measure_units", RemoteHttpClient.params("type", type, "flags", flags), handler);
    }

    /** The reply is the user's locale as a JSON object, e.g. {"fd":"%E.%m.%Y_%H:%M:%S","wd":1}. */
    public void getLocale(ResponseHandler handler) {
        RemoteHttpClient.getInstance().call("user/get_locale", RemoteHttpClient.params("itemId", getId()), handler, null);
    }

    /** locale: the locale as JSON text. */
    public void updateLocale(String locale, ResponseHandler handler) {
        RemoteHttpClient.getInstance().call("user/update_locale",
                RemoteHttpClient.params("itemId", getId(), "locale", JsonParser.parseString(locale)), handler, null);
    }

    @Override
    public void merge(JsonObject data) {
        super.merge(data);
        if (data.has("mu")) {
            int old = measureUnits;
            measureUnits = data.get("mu").getAsInt();
            if (old != measureUnits) fire(events.changeMeasureUnits, this, old, measureUnits);
        }
    }
}
