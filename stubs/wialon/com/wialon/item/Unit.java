// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.item;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.wialon.core.Session;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;

/**
 * A unit (vehicle, tracker). Fields the server sends: "prms" (message parameters, e.g.
 * {"posinfo":{"at":secs,"v":{"x":lon,"y":lat,"z":alt}},"speed":{"at":secs,"v":kmh}}), "ico"
 * (icon version), "uid" (unique id), "ph" (phone), "psw" (access password), "hw" (hardware type).
 */
public class Unit extends Item {
    /** Data flags of units: separate bits, apart from those of Item.dataFlag too. */
    public enum dataFlag {
        restricted(0x4), messageParams(0x8);

        private final long value;

        dataFlag(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /** changeMessageParams: sender the unit, old and new parameters. */
    public enum events { changeMessageParams }

    /** Name order, as the session keeps its units (internal to the stand-in). */
    public static final Comparator<Unit> NAME_ORDER = Comparator
            .comparing((Unit u) -> u.getName() == null ? "" : u.getName(), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Unit::getId);

    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    private final JsonObject params = new JsonObject();
    private volatile Map<String, Object> messageParams;
    private volatile int iconVersion;
    private volatile String uniqueId, phoneNumber, accessPassword;
    private volatile long deviceTypeId;

    /** Built by the session from the server's data (internal to the stand-in). */
    public Unit(JsonObject data) {
        super(data);
        merge(data);
    }

    /** The last message parameters, or null when none are known. */
    public Map<String, Object> getMessageParams() {
        return messageParams;
    }

    public String getIconUrl(int size) {
        return RemoteHttpClient.serverBase() + "/avl_item_image/" + getId() + "/" + size + "/" + iconVersion + ".png";
    }

    public String getUniqueId() {
        return uniqueId == null ? "" : uniqueId;
    }

    public String getPhoneNumber() {
        return phoneNumber == null ? "" : phoneNumber;
    }

    public String getAccessPassword() {
        return accessPassword == null ? "" : accessPassword;
    }

    public long getDeviceTypeId() {
        return deviceTypeId;
    }

    public void updatePhoneNumber(String phoneNumber, ResponseHandler handler) {
        update("unit/update_phone", RemoteHttpClient.params("phoneNumber", phoneNumber), handler);
    }

    public void updateAccessPassword(String accessPassword, ResponseHandler handler) {
        update("unit/update_access_password", RemoteHttpClient.params("accessPassword", accessPassword), handler);
    }

    public void updateDeviceSettings(long deviceTypeId, String uniqueId, ResponseHandler handler) {
        update("unit/update_device_type", RemoteHttpClient.params("deviceTypeId", deviceTypeId, "uniqueId", uniqueId), handler);
    }

    /** Uploads the image file (read now) as the unit's icon; on success changeIcon fires. */
    public void updateIcon(File image, ResponseHandler handler) {
        String png = "";
        try {
            png = Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath()));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace(); // sent empty: the server answers with an input error
        }
        update("unit/update_icon", RemoteHttpClient.params("png", png), handler);
    }

    @Override
    public void merge(JsonObject data) {
        super.merge(data);
        if (data.has("prms") && data.get("prms").isJsonObject()) {
            Map<String, Object> old = messageParams;
            boolean changed = false;
            synchronized (params) {
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("prms").entrySet()) {
                    if (e.getValue().equals(params.get(e.getKey()))) continue;
                    params.add(e.getKey(), e.getValue().deepCopy());
                    changed = true;
                }
                if (changed) messageParams = GSON.fromJson(params, MAP_TYPE);
            }
            if (changed) fire(events.changeMessageParams, this, old, messageParams);
        }
        if (data.has("ico")) {
            int old = iconVersion;
            iconVersion = data.get("ico").getAsInt();
            if (old != iconVersion) fire(ItemIcon.events.changeIcon, this, old, iconVersion);
        }
        if (data.has("uid")) uniqueId = string(data, "uid");
        if (data.has("ph")) phoneNumber = string(data, "ph");
        if (data.has("psw")) accessPassword = string(data, "psw");
        if (data.has("hw")) deviceTypeId = data.get("hw").getAsLong();
    }

    @Override
    void renamed() {
        Session.getInstance().getItems(Unit.class).sort(NAME_ORDER);
    }
}
