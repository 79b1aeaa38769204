package com.jalberix.gps_trace_orange.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;

/**
 * Rows of the side menu, one per menu screen. Row i must be the screen at index i of
 * SlidingMenuFragment's MenuFragments.classes (units, settings); the row's title becomes that
 * screen's header title.
 */
public class SlidingMenuAdapter extends BaseAdapter {

    /**
     * Titles in the order of MenuFragments.classes.
     */
    private static final int[] TITLES = {
            R.string.menu_units,
            R.string.menu_settings};

    private Context mContext;

    private String[] mTitles;

    public SlidingMenuAdapter(Context context) {
        mContext = context;
        mTitles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            mTitles[i] = context.getString(TITLES[i]);
        }
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    /**
     * The row's title; SlidingMenuFragment passes its toString() to the screen as the header.
     */
    @Override
    public String getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sliding_menu_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.menu_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(getItem(position));

        // The checked row (the screen now shown) is drawn as selected through the activated
        // state, the one the list itself sets on checked rows of a choice-mode list; a recycled
        // row is set here too, so it never keeps another row's state.
        boolean checked = parent instanceof ListView && ((ListView) parent).isItemChecked(position);
        convertView.setActivated(checked);

        return convertView;
    }

    private static class ViewHolder {
        TextView title;
    }
}
