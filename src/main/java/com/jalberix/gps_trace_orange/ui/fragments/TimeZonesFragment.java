/*
 * Shows a searchable list of time zone strings and reports the one the user taps. The strings come
 * from the fragment arguments under TIME_ZONE_VALUES_KEY or, with no arguments, from a resource
 * array. setContent builds the view, the adapter and the listeners. Typing in the search field
 * runs the adapter's filter, which swaps the array on screen. A tap maps the shown row back to its
 * index in the full array, calls the registered listener and leaves the screen. splitTimeZone
 * breaks an entry such as "(UTC+01:00) Paris" into the bracketed offset and the name for the
 * two-line rows.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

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
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;

import java.util.ArrayList;
import java.util.List;

public class TimeZonesFragment extends BaseHeaderFragment{

    private ListView listView;

    /**
     * Called on every row tap with no null check, so setZoneSelectionListener has to run before
     * the user can tap a row.
     */
    private ZoneSelectionListener mListener;

    public static final String TIME_ZONE_VALUES_KEY = "time_zone_values_key";

    /**
     * The full list, set in setContent before the adapter is built; the adapter keeps this same
     * array as its unfiltered source.
     */
    private String[] data;

    @Override protected BaseHeaderFragment.HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE;
    }

    public interface ZoneSelectionListener {
        void onZoneSelected(int zonePosition);
    }

    private EditText filterText;

    public void setZoneSelectionListener(ZoneSelectionListener listener) {
        mListener = listener;
    }

    @Override protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.fragment_timezones, container, false);
        listView = (ListView) contentView.findViewById(R.id.timezones_list);
        filterText = (EditText) contentView.findViewById(R.id.edit_search);
        filterText.addTextChangedListener(filterTextWatcher);

        // Treats a finger lift near the right edge as a tap on a clear icon: within the right
        // compound drawable's width plus 60 pixels.
        filterText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            // Index of the right drawable in the left, top, right, bottom array that
            // getCompoundDrawables returns.
            final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getX() >= (filterText.getRight() - filterText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() - 60)) {
                        filterText.setText("");//clear edit text
                        // Both paths return false, so the EditText still handles the touch itself,
                        // for example to place the cursor.
                        return false;
                    }
                }
                return false;
            }
        });

        // Arguments from the caller take priority over the bundled resource list; a bundle without
        // the key yields null here.
        if (getArguments() != null) {
            data = getArguments().getStringArray(TIME_ZONE_VALUES_KEY);
        } else {
            data = getResources().getStringArray(R.array.time_zone_values);
        }
        // Must be built after data is set, because the constructor copies the current reference
        // into both of its arrays.
        adapter = new TimeZonesAdapter(getActivity());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard opened by the search field before the screen is popped.
                imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);

                // The tapped position counts rows of the filtered list; the adapter turns it into
                // the index of the same string in the full list.
                mListener.onZoneSelected(adapter.getPositionFromRealData(position));

                getFragmentManager().popBackStack();
            }
        });

        return contentView;
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Each text change starts a new filter pass over the whole current text, not just the
            // changed part.
            adapter.getFilter().filter(s);
        }

    };

    @Override
    public void onDestroy () {
        super.onDestroy();
        filterText.removeTextChangedListener(filterTextWatcher);
    }

    private TimeZonesAdapter adapter;
    /**
     * Holds two arrays: originalData stays the full list and filteredData is what the list shows;
     * filtering only replaces filteredData.
     */
    private class TimeZonesAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater mInflater;

        private String[] originalData;

        private String[] filteredData;

        public TimeZonesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            originalData = data;
            filteredData = data;
        }

        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();

                    // A null or empty query restores the full list; otherwise the match is a
                    // case-insensitive substring test, so "par" matches "(UTC+01:00) Paris".
                    if (charSequence != null && charSequence.length() != 0) {
                        List<String> filterResultsData = new ArrayList<String>();

                        for (String data: originalData) {
                            if (data.toLowerCase().contains(charSequence.toString()
                                    .toLowerCase())) {
                                filterResultsData.add(data);
                            }
                        }

                        results.values = new String[filterResultsData.size()];
                        filterResultsData.toArray((String[])results.values);
                        results.count = filterResultsData.size();
                    }
                    else {
                        results.values = originalData;
                        results.count = originalData.length;
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread with the array built above; results.count is not read,
                    // since the row count comes from the array length.
                    filteredData = (String[])filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        public int getCount() {
            return filteredData.length;
        }

        /**
         * Returns the first index in the full list whose entry equals the shown string, so with
         * duplicate strings the earliest wins; -1 means no entry matched.
         */
        public int getPositionFromRealData(int position) {
            String item = filteredData[position];
            for(int i = 0; i < originalData.length; i++) {
                if(item.equals(originalData[i])) return i;
            }
            return -1;
        }

        public String getItem(int i) {
            return filteredData[i];
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled rows through the ViewHolder kept in the view tag, so findViewById runs
         * only for newly inflated rows.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = mInflater.inflate(R.layout.simple_list_item_2, viewGroup, false);

                viewHolder = new ViewHolder();

                viewHolder.text1 = (TextView) view.findViewById(android.R.id.text1);
                viewHolder.text2 = (TextView) view.findViewById(android.R.id.text2);

                viewHolder.text1.setMaxLines(2);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String tz = getItem(i);
            String[] timeZone = splitTimeZone(tz);

            // Entries that parse show the offset on the first line and the name on the second;
            // others show the raw string. Both branches set text2's visibility because rows are
            // recycled.
            if(timeZone != null && timeZone.length > 1) {
                viewHolder.text1.setText(timeZone[0]);
                viewHolder.text2.setVisibility(View.VISIBLE);
                viewHolder.text2.setText(timeZone[1]);
            } else {
                viewHolder.text1.setText(tz);
                viewHolder.text2.setVisibility(View.GONE);
            }
            return view;
        }

        private class ViewHolder {

            TextView text1;

            TextView text2;
        }
    }

    /**
     * Function splits time zone string to time and name, if string is correct
     *
     * @param tzAndName time and time zone name string
     * @return array consists of two values (time and zone name) or null
     */
    public static String[] splitTimeZone (String tzAndName) {
        String[] res = null;

        // Only strings that start with "(" and contain ") " are split; anything else returns null
        // and is shown unsplit.
        if (tzAndName.startsWith("(") && tzAndName.contains(") ")) {
            int startTzTime = tzAndName.indexOf("(");
            int endTzTime = tzAndName.indexOf(") ");

            if (startTzTime != -1 && endTzTime != -1) {
                res = new String[2];
                // For "(UTC+01:00) Paris", "(" is at 0 and ") " at 10: substring(0, 11) is
                // "(UTC+01:00)", and removing every bracket gives "UTC+01:00"; substring(12) below
                // gives "Paris".
                res[0] = tzAndName.substring(startTzTime, endTzTime + 1)
                        .replace("(", "").replace(")", "");
                res[1] = tzAndName.substring(endTzTime + 2, tzAndName.length());
            }
        }

        return res;
    }
}
