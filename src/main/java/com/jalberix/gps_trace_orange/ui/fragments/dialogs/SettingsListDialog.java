/*
 * Presents a titled single-choice list for one of three settings, picked by the TYPE passed to
 * newInstance and stored as its ordinal in the arguments. onCreateView reads that ordinal and
 * builds the header, adapter and click handler for the matching case. Each click reports the row
 * to the static SettingsItemsListener and then closes the dialog. The center-map list joins fixed
 * resource rows with the units the session holds. Any dismissal reaches onDismiss, which notifies
 * the static DismissDialogListener.
 */
package com.jalberix.gps_trace_orange.ui.fragments.dialogs;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseDialogFragment;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SettingsListDialog extends BaseDialogFragment {

    /**
     * Both listeners are static, so the last newInstance call decides which listeners every
     * instance notifies. They are null in a dialog restored after the process was ended.
     */
    private static SettingsItemsListener listener;
    private static DismissDialogListener dismissListener;
    /**
     * Holds the TYPE ordinal and stays -1 until onCreateView reads the arguments.
     */
    private int type = -1;

    public static SettingsListDialog newInstance(SettingsItemsListener listListener, DismissDialogListener dismissDialogListener, TYPE type) {
        listener = listListener;
        dismissListener = dismissDialogListener;
        SettingsListDialog fragment = new SettingsListDialog();
        Bundle args = new Bundle();
        args.putInt("type", type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_list_fragment, container, false);
        TextView header = (TextView) rootView.findViewById(R.id.header);
        ListView listView = (ListView) rootView.findViewById(R.id.dialog_list);
        ArrayAdapter<String> adapter = null;

        type = getArguments().getInt("type");

        // The ordinal maps back by position in TYPE, so reordering the constants changes what
        // saved arguments mean; today 2 is MAPS.
        TYPE which = TYPE.values()[type];
        switch (which) {
            case MEASUREMENT_SYSTEMS: {
                header.setText(getResources().getString(R.string.measurement_system));
                String[] mSystems = getResources().getStringArray(R.array.measurement_system_values);
                adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_1, mSystems);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            // position is the index in measurement_system_values, the same array
                            // the adapter shows.
                            listener.onMeasureSelected(position);
                        }
                        dismiss();
                    }
                });
                break;
            }

            case MAPS: {
                header.setText(getResources().getString(R.string.map_type));
                String[] maps = getResources().getStringArray(R.array.google_maps_layers_values);
                adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_1, maps);

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            listener.onMapSelected(position);
                        }
                        dismiss();
                    }
                });
                break;
            }

            case CENTER_MAP_ON: {
                header.setText(getResources().getString(R.string.center_map_on));

                // data[0] holds what the rows display, and data[1] holds the matching key at the
                // same index.
                final List<String>[] data = getCenterMapOnValuesAndEntries(getResources());
                adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_1, data[0]);

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            // The key from data[1] goes out as the id and the displayed string as
                            // the name. For a unit row these are its id as text and its name.
                            listener.onCenterMapOnSelected(data[1].get(position), data[0].get(position));
                        }
                        dismiss();
                    }
                });
                break;
            }
        }
        // Runs for every case. The MAPS and CENTER_MAP_ON cases already set this adapter, so here
        // it is only set again, while for MEASUREMENT_SYSTEMS this is the only call.
        listView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Builds two parallel lists: the fixed resource values and entries first, then one name and
     * one id per session unit. With two fixed rows and three units, each list has five items and
     * position 3 is the second unit. Both resource arrays need the same length for the indexes to
     * stay aligned. If the session returns null, only the fixed rows appear.
     */
    private List<String>[] getCenterMapOnValuesAndEntries(Resources resources) {
        List<String> values = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        Collections.addAll(values, resources.getStringArray(R.array.center_map_on_values));
        Collections.addAll(entries, resources.getStringArray(R.array.center_map_on_entries));
        Collection<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units != null) {
            for (Unit unit : units) {
                values.add(unit.getName());
                entries.add(String.valueOf(unit.getId()));
            }
        }
        // Java cannot create a generic array directly, so a raw List array is returned unchecked.
        return new List[]{values, entries};
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told after the base handling, whatever caused the dismissal.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public enum TYPE {
        MEASUREMENT_SYSTEMS,
        CENTER_MAP_ON,
        MAPS
    }

    public interface SettingsItemsListener {
        void onMeasureSelected(int pos);

        void onMapSelected(int pos);

        void onCenterMapOnSelected(String id, String name);
    }

    public interface DismissDialogListener {
        void onDismiss();
    }
}
