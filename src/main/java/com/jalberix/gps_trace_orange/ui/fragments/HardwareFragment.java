/*
 * Shows a searchable list of hardware types for the user to pick one. setContent wires the search
 * box to the adapter's filter and starts a worker-thread load from the file cache. The load keeps
 * only types whose category (auto or other) still has quota left, and the list is swapped in on
 * the UI thread. Each entry is held as "id + divider + name": only the name is shown and matched,
 * while the selection listener gets the whole string. Set the listener, type and editUnit before
 * the view is created, since the click handler and the quota check read them.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseUnitFragment;
import com.jalberix.gps_trace_orange.utils.FileCache;
import com.jalberix.gps_trace_orange.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HardwareFragment extends BaseHeaderFragment {

    private static final String TAG = HardwareFragment.class.getSimpleName();
    /**
     * Index 1 of a cache entry equal to this marks an auto type; any other value counts toward the
     * tracker quota.
     */
    private static final String HW_TYPE_AUTO = "auto";
    /**
     * Joins a type id and its display name into one list string, so receivers of
     * onHardwareSelected can split on it to get both parts back.
     */
    public static final String HW_SPLIT_DIVIDER = "-split_divider-";
    private Map<Long, String[]> hardware = new LinkedTreeMap<>();
    /**
     * Backing list of "id + divider + name" strings; it is replaced by reference after loading, so
     * only an adapter built afterwards sees the new entries.
     */
    private List<String> hardwareNames = new ArrayList<>();
    private LinearLayout hardwareBody;
    private ProgressBar hardwareProgress;
    /**
     * Every text change re-runs the filter with the full current text, not only the changed part.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            adapter.getFilter().filter(charSequence);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    private HardwareSelectionListener mListener;
    private ListView listView;
    private EditText filterText;
    private HardwareAdapter adapter;
    /**
     * Compared with BaseUnitFragment.TYPE_EDIT when the quota is computed.
     */
    public int type;//0 - edit
    /**
     * When type is edit, this unit's device type gives one slot back to its category's quota.
     */
    public Unit editUnit;

    public void setHardwareSelectionListener(HardwareSelectionListener listener) {
        this.mListener = listener;
    }

    @Override
    protected View setContent(final LayoutInflater inflater, final ViewGroup container) {
        setTitle(getResources().getString(R.string.hardware_type));
        View v = inflater.inflate(R.layout.fragment_hardware, container, false);
        filterText = (EditText) v.findViewById(R.id.hardware_search);
        filterText.addTextChangedListener(filterTextWatcher);
        // Returns false so the field still gets normal touch handling (focus, cursor) after the
        // clear check.
        filterText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // tap on the right compound drawable clears the search text
                    if (event.getX() >= (filterText.getWidth() - filterText.getCompoundDrawables()[2].getBounds().width() - 60)) {
                        filterText.setText("");
                    }
                }
                return false;
            }
        });
        hardwareBody = (LinearLayout) v.findViewById(R.id.hardware_body);
        hardwareProgress = (ProgressBar) v.findViewById(R.id.hardware_progress);
        listView = (ListView) v.findViewById(R.id.hardware_list);
        // First adapter wraps the list as it stands now; getHardwareList replaces it once the load
        // finishes.
        adapter = new HardwareAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is the full "id + divider + name" string, not the shown name.
                String str = (String) listView.getItemAtPosition(position);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
                // mListener must already be set; after it runs, the fragment closes itself through
                // the activity's back handling.
                mListener.onHardwareSelected(str);
                getActivity().onBackPressed();
            }
        });

        getHardwareList();
        requestFocus();
        return v;
    }

    private void requestFocus() {
        // Runs 200 ms later; the two setText calls fire the watcher, so the filter runs with an
        // empty constraint and the full list is shown before the keyboard is requested.
        filterText.postDelayed(new Runnable() {
            @Override
            public void run() {
                filterText.setText(" ");
                filterText.setText("");
                filterText.requestFocus();
                // getActivity() is null once the fragment is detached; the resulting exception is
                // swallowed and the keyboard is simply not shown.
                try {
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(filterText, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ignored) {

                }
            }
        }, 200);
    }

    /**
     * Shows the spinner, builds the allowed name list off the UI thread, then installs it with a
     * fresh adapter and hides the spinner.
     */
    private void getHardwareList() {
        showHideProgress(true);
        // The application context is taken on the UI thread and is the only context the file cache
        // reads use.
        final Context context = getActivity().getApplicationContext();
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Only the file cache is read here, into a list of its own. When it is absent, no
                // entries are added and the empty list is shown.
                final List<String> names = new ArrayList<>();
                if (FileCache.isHardwareCacheExists(context)) {
                    Map<Long, String[]> savedHardwareData = FileCache.readHardwareList(context);
                    //check if allowed
                    int[] allowedTypes = getAllowedHwTypes(savedHardwareData);
                    for (Map.Entry<Long, String[]> item : savedHardwareData.entrySet()) {
                        // Index 0 of an entry is the name and index 1 the type; e.g. with quotas
                        // {0, 2} every auto entry is dropped and every other entry is kept.
                        if ((allowedTypes[0] > 0 && item.getValue()[1].equals(HW_TYPE_AUTO)) ||
                                (allowedTypes[1] > 0 && !item.getValue()[1].equals(HW_TYPE_AUTO))) {
                            // e.g. key 17 and name "X" give "17-split_divider-X".
                            String itemKey = item.getKey() + HW_SPLIT_DIVIDER + item.getValue()[0];
                            names.add(itemKey);
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new adapter shares the hardwareNames list for both its original
                        // and filtered data, so it sees the entries read above.
                        hardwareNames = names;
                        adapter = new HardwareAdapter(getActivity());
                        listView.setAdapter(adapter);
                        showHideProgress(false);
                    }
                });
            }
        });
    }

    /**
     * Starts from the account limits in MemoryCache and subtracts one for each session unit whose
     * device type is in the cache. For example, unitAuto 3 with 3 auto units already present
     * leaves 0, so no auto types are offered.
     */
    private int[] getAllowedHwTypes(Map<Long, String[]> myCache) {
        int allowedAuto = MemoryCache.unitAuto;
        int allowedOther = MemoryCache.unitTracker;
        // A null list means no deductions, so the full limits apply.
        List<Unit> units = Session.getInstance().getItems(Unit.class); //used units
        if (units != null) {
            for (Unit item : units) {
                // Units whose device type is not in the cache change neither count.
                if (myCache.containsKey(item.getDeviceTypeId())) {
                    String hwType = myCache.get(item.getDeviceTypeId())[1];
                    if (HW_TYPE_AUTO.equals(hwType)) {
                        allowedAuto--;
                    } else {
                        allowedOther--;
                    }
                }
            }
        }
        //if edit unit available increase limit
        if (type == BaseUnitFragment.TYPE_EDIT && editUnit != null) {
            if (myCache.containsKey(editUnit.getDeviceTypeId())) {
                String hwType = myCache.get(editUnit.getDeviceTypeId())[1];
                if (HW_TYPE_AUTO.equals(hwType)) {
                    allowedAuto++;
                } else {
                    allowedOther++;
                }
            }
        }
        // Index 0 is auto and index 1 other; zero or negative both mean the category is hidden.
        return new int[]{allowedAuto, allowedOther};
    }

    /**
     * Cross-fades between the list body and the spinner over the system short animation time.
     */
    private void showHideProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set both before and at the end of each fade, so the final state holds even
        // if the animation is cut short.
        hardwareBody.setVisibility(show ? View.GONE : View.VISIBLE);
        hardwareBody.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hardwareBody.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        hardwareProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        hardwareProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hardwareProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        // After loading, the adapter is told to redraw with the new data.
        if (!show) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE;
    }

    /**
     * Receives the full "id + divider + name" string of the tapped row.
     */
    public interface HardwareSelectionListener {
        void onHardwareSelected(String hardwareName);
    }

    /**
     * Shows filteredData and filters from originalData; both start as the same hardwareNames list,
     * fixed when the adapter is built.
     */
    private class HardwareAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater mInflater;
        private List<String> originalData = null;
        private List<String> filteredData = null;


        public HardwareAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.originalData = hardwareNames;
            this.filteredData = hardwareNames;
        }

        @Override
        public Filter getFilter() {
            // A new Filter per call; Android runs performFiltering on a background thread and
            // publishResults on the UI thread.
            Filter filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults result = new FilterResults();
                    // A null or all-whitespace constraint restores the full list; otherwise the
                    // untrimmed text is matched, so " ab" needs the leading space.
                    if (constraint != null && constraint.toString().trim().length() != 0) {
                        final List<String> filteredItems = new ArrayList<String>();

                        // e.g. constraint "gar" keeps an entry whose name is "Garmin".
                        for (String str : originalData) {
                            // The match is a case-insensitive substring test on the shown name
                            // only, the part after the divider.
                            if (str.split(HW_SPLIT_DIVIDER)[1].toLowerCase().contains(constraint.toString().toLowerCase()))
                                filteredItems.add(str);
                        }
                        result.values = filteredItems;
                        result.count = filteredItems.size();
                    } else {
                        result.values = originalData;
                        result.count = originalData.size();
                    }
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps which list is shown; originalData is left as is, so later filters
                    // always start from the full set.
                    filteredData = (List<String>) results.values;
                    notifyDataSetChanged();
                }
            };
            return filter;
        }

        @Override
        public int getCount() {
            // Treats a null list as empty.
            return filteredData != null ? filteredData.size() : 0;
        }

        @Override
        public String getItem(int position) {
            return filteredData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the filter changes the list.
            return position;
        }

        /**
         * Reuses recycled rows via a tag-held ViewHolder, so findViewById runs only when a row is
         * first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.simple_list_item_1, parent, false);
                holder = new ViewHolder();
                holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String item = getItem(position);
            // Shows only the name part; every entry is expected to contain the divider.
            String value = item.split(HW_SPLIT_DIVIDER)[1];
            holder.text1.setText(value);
            return convertView;
        }


        private class ViewHolder {
            TextView text1;
        }

    }
}
