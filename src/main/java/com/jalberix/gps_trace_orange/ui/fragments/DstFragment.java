package com.jalberix.gps_trace_orange.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;

/**
 * Lists the daylight saving time choices and reports the picked one as an index into that list.
 * The DST twin of TimeZonesFragment, without a filter: the list is short.
 */
public class DstFragment extends BaseHeaderFragment {

    public static final String DST_VALUES_KEY = "dst_values_key";

    private ListView listView;

    private DstSelectionListener mListener;

    /**
     * Labels shown in the list; they come from the DST_VALUES_KEY argument when it is given,
     * otherwise from R.array.dayling_saving_time_values.
     */
    private String[] data;

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE;
    }

    public interface DstSelectionListener {
        void onDstSelected(int position);
    }

    public void setDstSelectionListener(DstSelectionListener listener) {
        mListener = listener;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.fragment_dst, container, false);
        listView = (ListView) contentView.findViewById(R.id.dst_list);

        if (getArguments() != null) {
            data = getArguments().getStringArray(DST_VALUES_KEY);
        }
        if (data == null) {
            data = getResources().getStringArray(R.array.dayling_saving_time_values);
        }

        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_1,
                android.R.id.text1, data));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.onDstSelected(position);

                getFragmentManager().popBackStack();
            }
        });

        return contentView;
    }
}
