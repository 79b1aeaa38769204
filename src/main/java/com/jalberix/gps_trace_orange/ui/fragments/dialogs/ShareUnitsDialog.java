/*
 * Lets the user tick units in a checkbox list and hands the chosen Unit objects to a listener for
 * sharing, with an FB or VK header chosen by the SHARE type. The names come from the arguments,
 * and the ticks live in a boolean array owned by the nested adapter. Both that array and the
 * progress state go into the saved state, so a recreated dialog shows the same ticks and spinner.
 * Share passes the selection and the dialog itself to the static listener, which can call
 * onProgressStarted while it works and dismiss the dialog later. Without a listener, Share just
 * closes the dialog.
 */
package com.jalberix.gps_trace_orange.ui.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseDialogFragment;
import com.jalberix.gps_trace_orange.utils.ShareUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.List;

public class ShareUnitsDialog extends BaseDialogFragment {

    private ListView listView;
    private ProgressBar progressBar;
    private ShareUnitsListAdapter adapter;
    private LinearLayout layoutButtons;

    /**
     * Does nothing until onCreateView has set the views. It then hides the list, shows the spinner
     * and removes the buttons, so Share cannot be pressed again.
     */
    public void onProgressStarted() {
        if (listView != null && progressBar != null) {
            listView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (layoutButtons != null) {
                layoutButtons.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The listener is static; the most recent newInstance call sets it for all instances. A dialog
     * restored in a new process has none, and Share then closes it.
     */
    private static SelectUnitsListener selectUnitsListener;

    public static ShareUnitsDialog newInstance(ShareUtils.SHARE type, String[] units, SelectUnitsListener listener) {
        ShareUnitsDialog fragment = new ShareUnitsDialog();
        Bundle args = new Bundle();
        args.putInt("share", type.ordinal());
        args.putStringArray("units", units);
        fragment.setArguments(args);
        selectUnitsListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_multchoice_fragment, container, false);

        TextView header = (TextView) rootView.findViewById(R.id.header);
        listView = (ListView) rootView.findViewById(R.id.dialog_list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.dialog_progress);
        layoutButtons = (LinearLayout) rootView.findViewById(R.id.layout_buttons);
        Button cancel = (Button) rootView.findViewById(R.id.cancel);
        Button share = (Button) rootView.findViewById(R.id.share);
        cancel.setText(getResources().getString(R.string.cancel).toUpperCase());
        share.setText(getResources().getString(R.string.share).toUpperCase());


        // Any type other than FB gets the VK header.
        if (getArguments().getInt("share") == ShareUtils.SHARE.FB.ordinal())
            header.setText(getResources().getString(R.string.share_on_fb));
        else
            header.setText(getResources().getString(R.string.share_on_vk));


        // Ticks are restored only when the saved state holds the array; otherwise the adapter
        // starts with none ticked. A saved progress flag turns the spinner back on.
        if (savedInstanceState != null && savedInstanceState.getBooleanArray("items") != null) {
            adapter = new ShareUnitsListAdapter(getActivity(),
                    getArguments().getStringArray("units"),
                    savedInstanceState.getBooleanArray("items"));
            if (savedInstanceState.getBoolean("progress"))
                onProgressStarted();
        } else {
            adapter = new ShareUnitsListAdapter(getActivity(),
                    getArguments().getStringArray("units"), null);
        }
        listView.setAdapter(adapter);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectUnitsListener != null)
                    selectUnitsListener.onUnitsSelected(adapter.getSelectedUnits(), ShareUnitsDialog.this);
                else
                    dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skipped when the view was never built, since then no tick array exists.
        if (adapter != null) {
            outState.putBooleanArray("items", adapter.getSelectedItems());
            // The bar's own visibility: the window may already be hidden when the state is saved.
            outState.putBoolean("progress", isInProgress());
        }
        super.onSaveInstanceState(outState);
    }

    public boolean isInProgress(){
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    public interface SelectUnitsListener {
        void onUnitsSelected(List<Unit> units, ShareUnitsDialog dialog);
    }

    public static class ShareUnitsListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private String[] unitsNames;
        private boolean[] selectedItems;

        /**
         * A passed array is kept as the same object, so the ticks write into it. null gives one
         * false per name.
         */
        public ShareUnitsListAdapter(Context context, String[] data, boolean[] selectedItems) {
            mInflater = LayoutInflater.from(context);
            unitsNames = data;
            if (selectedItems != null)
                this.selectedItems = selectedItems;
            else
                this.selectedItems = new boolean[data.length];

        }

        @Override
        public int getCount() {
            return unitsNames.length;
        }

        @Override
        public String getItem(int position) {
            return unitsNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the live array that the checkboxes write to.
         */
        public boolean[] getSelectedItems() {
            return selectedItems;
        }

        /**
         * Index i of the ticks is taken as index i of the session's unit list, so the names passed
         * to newInstance must be in that order. With ticks {true, false, true}, the first and
         * third session units are returned. A null unit list gives an empty result.
         */
        public List<Unit> getSelectedUnits() {
            List<Unit> units = Session.getInstance().getItems(Unit.class);
            List<Unit> selectedUnits = new ArrayList<>();
            if (units != null) {
                for (int i = 0; i < getSelectedItems().length; i++) {
                    if (getSelectedItems()[i])
                        selectedUnits.add(units.get(i));
                }
            }
            return selectedUnits;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_multiple_choice, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.text1.setText(unitsNames[position]);
            // Tapping anywhere on the row flips the checkbox, which in turn fires the
            // checked-change listener below.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox box = (CheckBox) v.findViewById(R.id.checkbox);
                    box.setChecked(!box.isChecked());
                }
            });

            final CheckBox box = ((CheckBox) convertView.findViewById(R.id.checkbox));
            // The listener is replaced before setChecked so that, on a recycled row, the old
            // listener bound to the previous position does not get the new state. With the order
            // swapped, showing position 5 in a view last used for position 0 would overwrite the
            // tick at 0.
            box.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    selectedItems[position] = isChecked;
                }
            });
            box.setChecked(selectedItems[position]);
            return convertView;
        }

        private class ViewHolder {
            TextView text1;
            CheckBox checkBox;
        }
    }
}
