/*
 * Stand-in for SwipeAdapter (com.daimajia.swipe.SwipeAdapter) of AndroidSwipeLayout, a library not
 * served here. Written from the app's calls only (UnitsSwipableMenuAdapter, UnitsFragment).
 *
 * A BaseAdapter whose getView builds a new row with generateView(position, parent), finds the
 * row's SwipeLayout by getSwipeLayoutResourceId(position), sets its open state to the one
 * remembered for that position (rows are recycled), and then calls fillValues(position, row) for
 * every row. In Mode.Single, opening a row closes any other open row, so at most one is open.
 */
package com.daimajia.swipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class SwipeAdapter extends BaseAdapter {

    /** Single: at most one row open. Multiple (the default): rows open independently. */
    public enum Mode { Single, Multiple }

    private Mode mode = Mode.Multiple;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Set<SwipeLayout> rows = Collections.newSetFromMap(new WeakHashMap<>());

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.Single && openPositions.size() > 1) {
            for (SwipeLayout row : rows.toArray(new SwipeLayout[0])) row.close();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : generateView(position, parent);
        View found = v.findViewById(getSwipeLayoutResourceId(position));
        if (found instanceof SwipeLayout) {
            SwipeLayout row = (SwipeLayout) found;
            rows.add(row);
            row.adapter = this;
            row.position = position;
            row.setOpen(openPositions.contains(position), false, false);
        }
        fillValues(position, v);
        return v;
    }

    /** Called by a row whose open state changed by a swipe, open() or close(). */
    void onRowStateChanged(SwipeLayout row, boolean open) {
        if (!open) {
            openPositions.remove(row.position);
            return;
        }
        if (mode == Mode.Single) {
            openPositions.clear();
            for (SwipeLayout other : rows.toArray(new SwipeLayout[0])) {
                if (other != row && other.isOpenState()) other.close();
            }
        }
        openPositions.add(row.position);
    }
}
