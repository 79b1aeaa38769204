/*
 * Shows the current user's settings and lets them be changed: measurement system, default map
 * layer, what the map centers on, time zone, daylight saving time and first day of the week. Each
 * pending choice is kept in the fragment's arguments Bundle under a NEW_* key, with -1 (or "" for
 * the center-map key) meaning "not chosen", so choices outlive the dialogs and sub-screens that
 * report back through SettingsItemsListenerImpl and DayChooser. setContent binds the views, loads
 * the parallel resource arrays, then initSettings fills every row from a pending value or else the
 * user's stored one and shows the accept button if anything is pending. The accept listener sends
 * all pending changes in one remote batch and clears the Bundle once the batch succeeds. The
 * fragment must be created with arguments, since initSettings and resetStates read them without a
 * null check.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.jalberix.gps_trace_orange.Constants;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.SettingsListDialog;
import com.jalberix.gps_trace_orange.utils.MemoryCache;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.DateTime;

import java.util.Map;

public class SettingsFragment extends BaseHeaderFragment {

    /**
     * Keys into the arguments Bundle; the int keys read -1 and the center-map key reads "" when
     * nothing was chosen.
     */
    private static final String NEW_MEASURE_SYSTEM_VALUE_KEY = "new_measure_system_value_key";
    private static final String NEW_MAP_LAYER_VALUE_KEY = "new_map_layer_value_key";
    private static final String NEW_CENTER_MAP_ON_VALUE_KEY = "new_center_map_on_value_key";
    // DST
    private static final String NEW_DST_VALUE_KEY = "new_dst_value_key";
    // time zone
    private static final String NEW_TIME_ZONE_VALUE_KEY = "new_time_zone_value_key";
    private static final String NEW_FIRST_WEEK_DAY_VALUE_KEY = "new_first_week_day_value_key";
    private View rootView;

    private ScrollView scroll;
    private TextView dstValue;
    private TextView timeZoneValue;
    private TextView mapValue;
    private TextView measurementSystemValue;
    private TextView centerMapOnValueTextView;

    /**
     * Parallel arrays: index i pairs a stored int code with the label shown; initArrays throws if
     * their lengths differ.
     */
    private int[] mDstEntries;
    private String[] mDstValues;

    private int[] mTimeZoneEntries;
    private String[] mTimeZoneValues;

    /**
     * Indexed directly by the user's measure-units number, so it has no separate entries array.
     */
    private String[] mMeasurementSystemValues;

    /**
     * Entries are strings because the stored center-map property is either one of these entries or
     * a decimal unit id.
     */
    private String[] mCenterOnMapValues;
    private String[] mCenterOnMapEntries;

    /**
     * Entries are the layer codes saved as the user's map-layer property; values are the labels
     * shown.
     */
    private String[] mGoogleMapsLayersValues;
    private int[] mGoogleMapsLayersEntries;

    /**
     * One entry and one label per Button child of the week layout, in the same order as the
     * children.
     */
    private int[] mWeekEntries;
    private String[] mWeekValues;

    /**
     * One DayChooser is shared by every day button, and one listener object serves the list
     * dialogs and both sub-screens.
     */
    private DayChooser dayChooser = new DayChooser();
    private SettingsItemsListenerImpl settingsItemsListener = new SettingsItemsListenerImpl();

    private LinearLayout dst;
    private LinearLayout timeZone;
    private LinearLayout map;
    private LinearLayout measurementSystem;
    private LinearLayout week;
    private LinearLayout centerMapOn;

    /**
     * Static, so the scroll position saved in onPause is restored even by a new instance of this
     * fragment in onResume.
     */
    private static int scrollY;

    /**
     * Only ever shows the accept button, never hides it. It passes once any key holds a chosen
     * value, e.g. after onMapSelected stores a layer entry the map-layer test succeeds; with no
     * arguments it does nothing.
     */
    private void settingChanged() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getInt(NEW_DST_VALUE_KEY, -1) != -1
                    || bundle.getInt(NEW_TIME_ZONE_VALUE_KEY, -1) != -1
                    || bundle.getInt(NEW_MAP_LAYER_VALUE_KEY, -1) != -1
                    || !bundle.getString(NEW_CENTER_MAP_ON_VALUE_KEY, "").isEmpty()
                    || bundle.getInt(NEW_MEASURE_SYSTEM_VALUE_KEY, -1) != -1
                    || bundle.getInt(NEW_FIRST_WEEK_DAY_VALUE_KEY, -1) != -1) {
                setAcceptVisibile(true);
            }
        }
    }

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.MENU_TITLE_ACCEPT_MAP;
    }

    @Override
    protected View.OnClickListener getOnAcceptClickListener() {
        return (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without arguments there are no pending values, so the click does nothing and no
                // progress animation starts.
                if (getArguments() != null) {
                    startProgressAnimation();
                    final Bundle bundle = getArguments();
                    int dst = bundle.getInt(NEW_DST_VALUE_KEY, -1);
                    int timeZone = bundle.getInt(NEW_TIME_ZONE_VALUE_KEY, -1);
                    int measureSystemValue = bundle.getInt(NEW_MEASURE_SYSTEM_VALUE_KEY, -1);
                    int defaultWeekDayValue = bundle.getInt(NEW_FIRST_WEEK_DAY_VALUE_KEY, -1);
                    int defaultMapLayerValue = bundle.getInt(NEW_MAP_LAYER_VALUE_KEY, -1);
                    String centerMapOn = bundle.getString(NEW_CENTER_MAP_ON_VALUE_KEY, "");

                    // Assumes a logged-in user here, unlike initSettings, which checks getCurrUser
                    // for null.
                    final User user = Session.getInstance().getCurrUser();
                    boolean isNewDst = dst != -1;
                    boolean isNewTimeZone = timeZone != -1;
                    // Only the measurement system is compared with the stored value, so re-picking
                    // the current system sends nothing; every other setting is sent whenever it
                    // was chosen, even if it equals the stored value.
                    boolean isNewMeasureSystem = (measureSystemValue != -1
                            && measureSystemValue != user.getMeasureUnits());
                    boolean isNewFirstWeekDay = defaultWeekDayValue != -1;
                    boolean isNewDefaultMapLayer = defaultMapLayerValue != -1;
                    boolean isNewCenterMapOn = !centerMapOn.equals("");
                    boolean isChanged = isNewDst || isNewTimeZone || isNewMeasureSystem
                            || isNewFirstWeekDay || isNewDefaultMapLayer || isNewCenterMapOn;

                    // With nothing to send, the success path still runs so the Bundle is reset and
                    // the progress animation ends as a success.
                    if (!isChanged) {
                        handleSuccess();
                        return;
                    }

                    // Every update between startBatch and finishBatch goes out in one request; the
                    // per-call handlers are empty and only the batch handler reports the result.
                    RemoteHttpClient.getInstance().startBatch();

                    if (isNewDst || isNewTimeZone) {
                        // Time zone and DST share the single "tz" property, so whichever of the
                        // two was not chosen is filled in from the current DateTime values.
                        final int timezone = (!isNewTimeZone) ? DateTime.getTimezoneOffset() : timeZone;
                        final int dstBits = (!isNewDst) ? DateTime.getTimezone() & 0xfff0000 : dst;
                        // Keeps the top four and low sixteen bits of the offset and takes bits 16
                        // to 27 from dstBits; e.g. offset 0x00001C20 with dstBits 0x00010000 gives
                        // 0x00011C20, sent as "73760".
                        user.updateCustomProperty("tz", String.valueOf((timezone & 0xf000ffff) | dstBits), new ResponseHandler() {
                        });
                    }

                    if (isNewMeasureSystem) {
                        user.updateMeasureUnits(measureSystemValue, Item.measureUnitsFlag.setMeasureUnits.getValue(), new ResponseHandler() {
                        });
                    }

                    if (isNewFirstWeekDay) {
                        // Writes the new day into the shared cached map before serializing it, so
                        // the worker-thread read in initSettings sees the new day before any
                        // server reply; that read goes through String.valueOf, so an Integer works
                        // there too.
                        Map<String, Integer> locale = MemoryCache.locale;
                        locale.put("wd", defaultWeekDayValue);
                        String localeJson = Session.getInstance().getGson().toJson(locale);
                        user.updateLocale(localeJson, new ResponseHandler() {
                        });
                        MemoryCache.locale = locale;
                    }

                    if (isNewDefaultMapLayer) {
                        user.updateCustomProperty(Constants.MOBILE_MAP_LAYER_KEY, String.valueOf(defaultMapLayerValue), new ResponseHandler() {
                        });
                    }

                    if (isNewCenterMapOn) {
                        user.updateCustomProperty(Constants.MOBILE_CENTER_MAP_ON_KEY, centerMapOn, new ResponseHandler() {
                        });
                    }

                    // Success and failure come back from the HTTP client, so both handlers hop to
                    // the UI thread before touching views.
                    RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
                        @Override
                        public void onSuccess(String body) {
                            super.onSuccess(body);
                            handleSuccess();
                        }

                        @Override
                        public void onFailure(int errorCode, Throwable error) {
                            super.onFailure(errorCode, error);
                            handleFailure(errorCode);
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the pending values on the UI thread so the next initSettings shows what the server
     * now holds.
     */
    private void handleSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetStates();
                finishProgressAnimation(true);
            }
        });
    }

    /**
     * Leaves the Bundle untouched, so the pending choices stay on screen and the user can press
     * accept again.
     */
    private void handleFailure(int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishProgressAnimation(false);
                UIUtils.showError(getActivity(), getString(R.string.failed_save_settings));
            }
        });
    }

    /**
     * Reached only through handleSuccess from the accept listener, after its non-null check of
     * getArguments.
     */
    private void resetStates() {
        final Bundle bundle = getArguments();
        bundle.putInt(NEW_DST_VALUE_KEY, -1);
        bundle.putInt(NEW_TIME_ZONE_VALUE_KEY, -1);
        bundle.putInt(NEW_MAP_LAYER_VALUE_KEY, -1);
        bundle.putString(NEW_CENTER_MAP_ON_VALUE_KEY, "");
        bundle.putInt(NEW_MEASURE_SYSTEM_VALUE_KEY, -1);
        bundle.putInt(NEW_FIRST_WEEK_DAY_VALUE_KEY, -1);
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        scroll = (ScrollView) rootView.findViewById(R.id.scroll);
        week = (LinearLayout) rootView.findViewById(R.id.week);
        measurementSystem = (LinearLayout) rootView.findViewById(R.id.measurement_system);
        measurementSystemValue = (TextView) rootView.findViewById(R.id.measurement_system_value);
        map = (LinearLayout) rootView.findViewById(R.id.map);
        mapValue = (TextView) rootView.findViewById(R.id.map_value);
        centerMapOn = (LinearLayout) rootView.findViewById(R.id.center_map_on);
        centerMapOnValueTextView = (TextView) rootView.findViewById(R.id.center_map_on_value);
        timeZone = (LinearLayout) rootView.findViewById(R.id.timezone);
        timeZoneValue = (TextView) rootView.findViewById(R.id.timezone_value);
        dst = (LinearLayout) rootView.findViewById(R.id.dst);
        dstValue = (TextView) rootView.findViewById(R.id.dst_value);

        measurementSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SettingsListDialog.TYPE.MEASUREMENT_SYSTEMS);
            }
        });

        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SettingsListDialog.TYPE.MAPS);
            }
        });

        centerMapOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SettingsListDialog.TYPE.CENTER_MAP_ON);
            }
        });

        // Time zone and DST open full screens that replace the content and join the back stack;
        // the choice comes back through settingsItemsListener and is kept in this fragment's
        // Bundle meanwhile.
        timeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                TimeZonesFragment fragment = new TimeZonesFragment();

                Bundle bundle = new Bundle();
                bundle.putStringArray(TimeZonesFragment.TIME_ZONE_VALUES_KEY, mTimeZoneValues);
                bundle.putString(HEADER_TITLE_TEXT, getResources().getString(R.string.time_zone));

                fragment.setArguments(bundle);
                fragment.setZoneSelectionListener(settingsItemsListener);

                fm.beginTransaction()
                        .replace(R.id.content_container, fragment, TimeZonesFragment.class.getName())
                        .addToBackStack("settings").commit();
            }
        });
        dst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                DstFragment fragment = new DstFragment();

                Bundle bundle = new Bundle();
                bundle.putStringArray(DstFragment.DST_VALUES_KEY, mDstValues);
                bundle.putString(HEADER_TITLE_TEXT, getResources().getString(R.string.daylight_saving_time));

                fragment.setArguments(bundle);
                fragment.setDstSelectionListener(settingsItemsListener);

                fm.beginTransaction()
                        .replace(R.id.content_container, fragment, TimeZonesFragment.class.getName())
                        .addToBackStack("settings").commit();
            }
        });
        // Arrays must be loaded before initSettings, which indexes all of them.
        initArrays(getResources());
        initSettings();

        return rootView;
    }

    /**
     * A length mismatch throws while the view is being built, so each entries and values resource
     * pair must stay parallel.
     */
    private void initArrays(Resources res) {
        mDstValues = res.getStringArray(R.array.dayling_saving_time_values);
        mDstEntries = res.getIntArray(R.array.dayling_saving_time_entries);

        mTimeZoneValues = res.getStringArray(R.array.time_zone_values);
        mTimeZoneEntries = res.getIntArray(R.array.time_zone_entries);
        if (mDstEntries.length != mDstValues.length
                || mTimeZoneEntries.length != mTimeZoneValues.length) {

            throw new RuntimeException("Arrays with dst and timezones entries and values should has equals lengths");
        }

        mMeasurementSystemValues = res.getStringArray(R.array.measurement_system_values);

        mWeekEntries = res.getIntArray(R.array.first_day_entries);
        mWeekValues = res.getStringArray(R.array.first_day_values);
        if (mWeekValues.length != week.getChildCount() && mWeekValues.length != mWeekEntries.length) {
            throw new RuntimeException("The week layout or arrays with values and entries has different lengths");
        } else {
            // Each child of the week layout must be a Button; its text comes from mWeekValues at
            // the same index.
            for (int i = 0; i < week.getChildCount(); i++) {
                Button day = (Button) week.getChildAt(i);
                day.setOnTouchListener(dayChooser);
                day.setText(mWeekValues[i]);
            }
        }

        mCenterOnMapValues = res.getStringArray(R.array.center_map_on_values);
        mCenterOnMapEntries = res.getStringArray(R.array.center_map_on_entries);
        if (mCenterOnMapValues.length != mCenterOnMapEntries.length) {
            throw new RuntimeException("The arrays with center on map values and entries has different lengths");
        }

        mGoogleMapsLayersValues = res.getStringArray(R.array.google_maps_layers_values);
        mGoogleMapsLayersEntries = res.getIntArray(R.array.google_maps_layers_entries);
        if (mGoogleMapsLayersValues.length != mGoogleMapsLayersEntries.length) {
            throw new RuntimeException("The arrays with google maps layers values and entries has different lengths");
        }
    }

    /**
     * num is the user's measure-units number used as an index; a value at or past the array's end
     * leaves the text unchanged.
     */
    private void updateMeasureSystem(int num) {
        if (num < mMeasurementSystemValues.length) {
            measurementSystemValue.setText(mMeasurementSystemValues[num]);
        }
    }

    /**
     * Selects the button whose index matches weekDay's entry and clears every other; an unknown
     * weekDay clears them all.
     */
    private void updateWeekDay(int weekDay) {
        for (int i = 0; i < mWeekEntries.length; i++) {
            if (weekDay == mWeekEntries[i]) {
                week.getChildAt(i).setSelected(true);
            } else {
                week.getChildAt(i).setSelected(false);
            }
        }
    }

    /**
     * centerMapOnEntry is either one of the center-map-on entries or a decimal unit id. A value
     * that is neither throws NumberFormatException from Integer.valueOf. If no entry or unit
     * matches, the text is left unchanged. With several matches, the last one wins.
     */
    private void updateCenterMapOn(String centerMapOnEntry) {
        String centerMapOnValue = null;
        for (int i = 0; i < mCenterOnMapEntries.length; i++) {
            if (centerMapOnEntry.equals(mCenterOnMapEntries[i])) {
                centerMapOnValue = mCenterOnMapValues[i];
            }
        }
        // No entry matched, so the value is read as a unit id and the unit's name is shown.
        if (centerMapOnValue == null) {
            int unitId = Integer.valueOf(centerMapOnEntry);
            // A null list means no units are loaded, and the text stays as it was.
            if (Session.getInstance().getItems(Unit.class) != null) {
                for (Unit u : Session.getInstance().getItems(Unit.class)) {
                    if (u.getId() == unitId) {
                        centerMapOnValue = u.getName();
                    }
                }
            }
        }
        if (centerMapOnValue != null) {
            centerMapOnValueTextView.setText(centerMapOnValue);
        }
    }

    /**
     * Entry 11 shows the first label and entry 12 the second; any other entry falls back to the
     * first label.
     */
    private void updateMapType(int mapType) {
        switch (mapType) {
            case 11:
                mapValue.setText(mGoogleMapsLayersValues[0]);
                break;
            case 12:
                mapValue.setText(mGoogleMapsLayersValues[1]);
                break;
            default:
                mapValue.setText(mGoogleMapsLayersValues[0]);
        }
    }

    /**
     * Starts from the first label, then the last matching entry's label wins; an unmatched value
     * shows the first label.
     */
    private void updateDstType(int dst) {
        dstValue.setText(mDstValues[0]);
        for (int i = 0; i < mDstEntries.length; i++) {
            if (dst == mDstEntries[i]) {
                dstValue.setText(mDstValues[i]);
            }
        }
    }

    /**
     * Unlike the DST row there is no default, so an unmatched offset leaves whatever text the view
     * already had.
     */
    private void updateTimeZoneType(int timeZone) {
        for (int i = 0; i < mTimeZoneEntries.length; i++) {
            if (timeZone == mTimeZoneEntries[i]) {
                timeZoneValue.setText(mTimeZoneValues[i]);
            }
        }
    }

    /**
     * Runs from setContent and after each settings dialog is dismissed. For each row, a pending
     * Bundle value wins over the stored one and marks isChangedAtLeastOne; at the end the accept
     * button is shown if any row was pending.
     */
    private void initSettings() {
        if (Session.getInstance().getCurrUser() != null) {
            boolean isChangedAtLeastOne = false;
            Bundle bundle = getArguments();

            int measureSystem = bundle.getInt(NEW_MEASURE_SYSTEM_VALUE_KEY, -1);
            if (measureSystem == -1) {
                measureSystem = Session.getInstance().getCurrUser().getMeasureUnits();
            } else {
                isChangedAtLeastOne = true;
            }
            updateMeasureSystem(measureSystem);

            // A pending day is shown at once; otherwise the cached locale and then the server
            // locale supply it.
            int firstWeekDay = getArguments().getInt(NEW_FIRST_WEEK_DAY_VALUE_KEY, -1);
            if (firstWeekDay != -1) {
                updateWeekDay(firstWeekDay);
                isChangedAtLeastOne = true;

            } else {
                // The cached locale gives a quick first display. The server reply below then
                // overwrites it. Both post to the UI thread, and whichever runs last decides the
                // selected day, unless the user has tapped a day meanwhile.
                runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Integer> locale = MemoryCache.locale;
                        if (locale != null && locale.get("wd") != null) {
                            // The login fills this map through a String map type, so "wd" holds
                            // text; String.valueOf(Object) reads it without a cast to Integer.
                            final int firstDay = Integer.valueOf(String.valueOf(locale.get("wd")).trim());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked here because the user may have tapped a day
                                    // between posting this and its run.
                                    if (getArguments().getInt(NEW_FIRST_WEEK_DAY_VALUE_KEY, -1) == -1) {
                                        updateWeekDay(firstDay);
                                    }
                                }
                            });
                        }
                    }
                });

                Session.getInstance().getCurrUser().getLocale(new ResponseHandler() {
                    @Override
                    public void onSuccess(final String response) {
                        super.onSuccess(response);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A bad reply or a non-numeric "wd" is caught and logged, so the
                                // day shown from the cache stays.
                                try {
                                    JsonElement element = Session.getInstance().getJsonParser().parse(response);
                                    if (element != null
                                            && getArguments().getInt(NEW_FIRST_WEEK_DAY_VALUE_KEY, -1) == -1
                                            && element.isJsonObject()
                                            && element.getAsJsonObject().has("wd")) {
                                        updateWeekDay(element.getAsJsonObject().get("wd").getAsInt());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }

            String centerMapOnValue = bundle.getString(NEW_CENTER_MAP_ON_VALUE_KEY, "");

            if (centerMapOnValue.equals("")) {
                // With no stored property, the second center-map-on entry is used as the default.
                centerMapOnValue = Session.getInstance().getCurrUser().getCustomProperty(Constants.MOBILE_CENTER_MAP_ON_KEY, mCenterOnMapEntries[1]);
            } else {
                if (!isChangedAtLeastOne) {
                    isChangedAtLeastOne = true;
                }
            }
            updateCenterMapOn(centerMapOnValue);

            int defaultMapType = bundle.getInt(NEW_MAP_LAYER_VALUE_KEY, -1);
            if (defaultMapType == -1) {
                defaultMapType = UnitUtils.getUserMapLayer();
            } else {
                if (!isChangedAtLeastOne) {
                    isChangedAtLeastOne = true;
                }
            }
            updateMapType(defaultMapType);

            int dst = bundle.getInt(NEW_DST_VALUE_KEY, -1);
            if (dst == -1) {
                // Keeps bits 16 to 27 of the user's timezone value to compare with mDstEntries;
                // e.g. 0x00011C20 & 0xfff0000 is 0x00010000.
                dst = DateTime.getTimezone() & 0xfff0000;
            } else {
                if (!isChangedAtLeastOne) {
                    isChangedAtLeastOne = true;
                }
            }
            updateDstType(dst);

            int timeZone = bundle.getInt(NEW_TIME_ZONE_VALUE_KEY, -1);
            if (timeZone == -1) {
                // The plain offset is matched against mTimeZoneEntries to pick the label.
                timeZone = DateTime.getTimezoneOffset();
            } else {
                if (!isChangedAtLeastOne) {
                    isChangedAtLeastOne = true;
                }
            }
            updateTimeZoneType(timeZone);

            // Only shows the accept button; nothing here hides it when no row is pending.
            if (isChangedAtLeastOne) {
                settingChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved in the static field so onResume of any instance can restore it.
        scrollY = scroll.getScrollY();
    }

    @Override
    public void onResume() {
        super.onResume();
        scroll.setScrollY(scrollY);
    }

    /**
     * Removes any open settings dialog in the same transaction, so one shows at a time; the
     * back-stack entry lets Back dismiss it. Dismissing reruns initSettings, which rereads the
     * Bundle and, with no day pending, fetches the locale again.
     */
    private void showDialog(SettingsListDialog.TYPE type) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(SettingsListDialog.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = SettingsListDialog.newInstance(settingsItemsListener, new SettingsListDialog.DismissDialogListener() {
            @Override
            public void onDismiss() {
                initSettings();
            }
        }, type);
        newFragment.show(ft, SettingsListDialog.class.getName());
    }

    /**
     * Selection is driven by touch events, not clicks: each event of a touch reselects the button,
     * and returning true consumes it so no click follows.
     */
    private class DayChooser implements View.OnTouchListener {

        private void clearWeek() {
            for (int i = 0; i < week.getChildCount(); i++) {
                ((Button) week.getChildAt(i)).setSelected(false);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button pressedBtn = (Button) v;

            clearWeek();
            pressedBtn.setSelected(true);

            // Runs before the day is stored below, so for a first change the check sees the day
            // only from the touch's next event on, such as its release.
            settingChanged();

            // Finds the pressed child's index and stores the entry at that index, e.g. the third
            // child stores mWeekEntries[2].
            int weekDayPosition = -1;
            for (int i = 0; i < week.getChildCount(); i++) {
                if (week.getChildAt(i).equals(pressedBtn)) {
                    weekDayPosition = i;
                }
            }
            if (weekDayPosition != -1) {
                getArguments().putInt(NEW_FIRST_WEEK_DAY_VALUE_KEY, mWeekEntries[weekDayPosition]);
            }
            return true;
        }
    }

    /**
     * One object serves the list dialogs and both sub-screens, writing each choice into the Bundle
     * and updating its row.
     */
    private class SettingsItemsListenerImpl implements SettingsListDialog.SettingsItemsListener,
            TimeZonesFragment.ZoneSelectionListener, DstFragment.DstSelectionListener {

        @Override
        public void onMeasureSelected(int position) {
            measurementSystemValue.setText(mMeasurementSystemValues[position]);
            // The position itself is stored because it is the measure-units number, the same index
            // updateMeasureSystem uses.
            getArguments().putInt(NEW_MEASURE_SYSTEM_VALUE_KEY, position);
            settingChanged();
        }

        @Override
        public void onMapSelected(int position) {
            mapValue.setText(mGoogleMapsLayersValues[position]);
            // Stores the layer code from the entries array, not the position; updateMapType maps
            // it back to a label.
            getArguments().putInt(NEW_MAP_LAYER_VALUE_KEY, mGoogleMapsLayersEntries[position]);
            settingChanged();
        }

        @Override
        public void onCenterMapOnSelected(String entry, String value) {
            centerMapOnValueTextView.setText(value);
            // The entry is stored for saving, while the row shows the label the dialog passed in.
            getArguments().putString(NEW_CENTER_MAP_ON_VALUE_KEY, entry);
            settingChanged();
        }

        @Override
        public void onZoneSelected(final int position) {
            // Run on the UI thread, not posted to the view: the view is detached while the zone
            // screen shows, and a detached view never runs what is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String value = mTimeZoneValues[position];
                    timeZoneValue.setText(value);
                    // Stores the offset code, which the accept listener merges with the DST bits
                    // into the "tz" property.
                    getArguments().putInt(NEW_TIME_ZONE_VALUE_KEY, mTimeZoneEntries[position]);
                    settingChanged();
                }
            });
        }

        @Override
        public void onDstSelected(final int position) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String value = mDstValues[position];
                    dstValue.setText(value);
                    // Stores the DST code, which the accept listener merges with the offset into
                    // the "tz" property.
                    getArguments().putInt(NEW_DST_VALUE_KEY, mDstEntries[position]);
                    settingChanged();
                }
            });
        }
    }
}
