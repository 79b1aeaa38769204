/*
 * Runs the side menu. Its list positions map to content fragment classes through MenuFragments. A
 * tap creates a new fragment titled with the item's text, unless that class is already shown, and
 * hands the result to MainActivity.switchContent. updateSelectedPosition keeps the checked item in
 * step with the shown content; if the list does not exist yet, it stores the index for
 * onCreateView to apply. Two share buttons open a dialog over the session's units. Sharing runs on
 * a background thread, and onPause hides a dialog that is still in progress.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.adapters.SlidingMenuAdapter;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseFragment;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.ShareUnitsDialog;
import com.jalberix.gps_trace_orange.utils.ShareUtils;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import java.util.Collection;
import java.util.List;

public class SlidingMenuFragment extends BaseFragment {

    private ListView mMenuList;

    /**
     * Pending check index stored by updateSelectedPosition before the list exists; -1 means none.
     */
    private int initialSelectedIndex = -1;

    // ================================================== SlidingMenuFragment Life Cycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sliding_menu, container, false);

        mMenuList = (ListView) rootView.findViewById(R.id.menu_list);
        mMenuList.setAdapter(new SlidingMenuAdapter(getActivity()));
        ImageButton fbShare = (ImageButton) rootView.findViewById(R.id.fb_share);
        ImageButton vkShare = (ImageButton) rootView.findViewById(R.id.vk_share);

        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = getActivity();

                // Null when the tapped entry's class is already the content fragment, so no
                // arguments are set.
                Fragment fragment = getMenuFragmentByPos(position);
                if (fragment != null){
                    // The adapter item's toString() becomes the header title passed through
                    // BaseHeaderFragment.HEADER_TITLE_TEXT.
                    String name = parent.getAdapter().getItem(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString(BaseHeaderFragment.HEADER_TITLE_TEXT, name);
                    fragment.setArguments(bundle);
                }

                // switchContent is called even when fragment is null, meaning the same entry was
                // tapped again.
                if (activity != null && activity instanceof MainActivity){
                    ((MainActivity) activity).switchContent(fragment);
                }
            }
        });

        // Applies an index saved by updateSelectedPosition while mMenuList was still null.
        if (initialSelectedIndex != -1) {
            mMenuList.setItemChecked(initialSelectedIndex, true);
        }

        fbShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(ShareUtils.SHARE.FB);

            }
        });

        vkShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog(ShareUtils.SHARE.VK);
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the share dialog only while it reports a share in progress.
        ShareUnitsDialog shareUnitsDialog = (ShareUnitsDialog) getActivity().getFragmentManager().findFragmentByTag(UIUtils.DIALOG_TAG_SHARE);
        if (shareUnitsDialog != null && shareUnitsDialog.isInProgress())
            UIUtils.hideShareDialog(getActivity());
    }

    // ================================================== SlidingMenuFragment Public

    public void updateSelectedPosition(Fragment currentFragment) {
        // Clears the old check first, so a fragment that matches no menu class leaves nothing
        // checked.
        if (mMenuList != null) {
            mMenuList.clearChoices();
        }

        // Checks the position whose class equals the current fragment's exact class; subclasses do
        // not match.
        for (int i = 0; i < MenuFragments.classes.length; i++) {
            if (currentFragment.getClass().equals(MenuFragments.classes[i])) {
                if (mMenuList != null) {
                    mMenuList.setItemChecked(i, true);
                } else {
                    initialSelectedIndex = i;
                }
            }
        }
    }

    // ================================================== SlidingMenuFragment Private

    private Fragment getMenuFragmentByPos(int pos) {
        Fragment currentFragment = ((MainActivity) mActivity).getCurrentContentFragment();
        Fragment newFragment;

        // The position indexes MenuFragments.classes, so list positions must line up with that
        // array's order.
        Class<? extends Fragment> newFragmentClass = MenuFragments.classes[pos]; // get new fragment class by position

        // if currentFragment is an instance of this class - return null
        if (currentFragment != null && currentFragment.getClass().equals(newFragmentClass)) {
            newFragment = null;
        } else {
            newFragment = MenuFragments.getNewFragmentByPosition(pos);
        }

        return newFragment;
    }

    private void showShareDialog(final ShareUtils.SHARE type) {
        // Only a null unit list shows the no-units error; an empty list still opens the dialog.
        Collection<Unit> list = Session.getInstance().getItems(Unit.class);
        if (list != null) {
            UIUtils.showShareDialog(getActivity(), type, getUnitsNames(), new ShareUnitsDialog.SelectUnitsListener() {
                @Override
                public void onUnitsSelected(final List<Unit> units, final ShareUnitsDialog dialog) {
                    // An empty selection does nothing and leaves the dialog open.
                    if (units.size() > 0) {
                        try {
                            dialog.onProgressStarted();
                        } catch (Exception ignored) {
                            // ignore exception
                        }
                        // The share intent is sent off the UI thread; the dialog's activity is
                        // read again inside, and nothing happens if it has gone.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.getActivity() != null) {
                                    ShareUtils.sendShareIntent(dialog.getActivity(), type.ordinal(), units);
                                    try {
                                        // Hiding the dialog touches views, so it is posted back to
                                        // the UI thread.
                                        dialog.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UIUtils.hideShareDialog(dialog.getActivity());
                                            }
                                        });
                                    } catch (Exception ignored) {
                                        // ignore exception
                                    }
                                }
                            }
                        }).start();
                    }
                }
            });
        } else {
            UIUtils.showError(getActivity(), getResources().getString(R.string.no_units));
        }
    }

    private String[] getUnitsNames() {
        List<Unit> list = Session.getInstance().getItems(Unit.class);
        String[] units;
        // A null session list yields an empty name array instead of null.
        if (list == null) {
            units = new String[0];
        } else {
            units = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                units[i] = list.get(i).getName();
            }
        }
        return units;
    }

    // ================================================== Inner classes

    private static class MenuFragments {

        /**
         * Index order here must match the cases in getNewFragmentByPosition: 0 is UnitsFragment
         * and 1 is SettingsFragment.
         */
        public static Class<? extends Fragment>[] classes = new Class[]{
                UnitsFragment.class,
                SettingsFragment.class};

        /**
         * Returns a fresh instance for positions 0 and 1 and null for any other position.
         */
        public static Fragment getNewFragmentByPosition(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    f = new UnitsFragment();
                    break;

                case 1:
                    f = new SettingsFragment();
                    break;

                default:
                    f = null;
                    break;
            }
            return f;
        }
    }
}
