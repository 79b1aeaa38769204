package com.jalberix.gps_trace_orange.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.adapters.UnitsBottomMenuAdapter;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseFragment;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;

/**
 * Bottom menu with units and notifications content. On phones the content slides by animating a
 * negative bottom margin; on tablets it is shown or hidden. The open button's view id is kept in
 * the arguments under CURRENT_MENU_KEY, with 0 meaning closed, so the fragment needs non-null
 * arguments.
 */
public class BottomMenuFragment extends BaseFragment {

    // current menu index
    private static final String CURRENT_MENU_KEY = "current_menu_key";

    // activity reference
    private MainActivity mActivity;

    // fragment root view
    private View mRootView;

    // bottom menu content container
    private ViewGroup mContent;

    // content background for tablet (contains content itself, but has margin to arrange content view)
    private View mTabletContentBg;

    // fragment root layout params
    private FrameLayout.LayoutParams mRootLayoutParams;

    // divider height in pixels. used as list item divider and in content height calculation
    private int mDividerHeight;
    private boolean isPhone;

    // units list and its adapter
    private UnitsBottomMenuAdapter mAdapter;
    private ListView listView;

    // selected unit in list
    private Unit selectedUnit;

    /**
     * mActivity stays null for any other host, yet onCreateView and the content builders use it. A
     * 1 dp divider is 3 px at density 3.0.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MainActivity) {
            mActivity = (MainActivity) activity;
        }

        // calculate divider height
        mDividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                                                         getResources().getDisplayMetrics());
        isPhone = !getResources().getBoolean(R.bool.prefer_dual_pane);
    }

    /**
     * A row is measured without constraints and the divider added, then times five. Example: a 64
     * px row plus a 2 px divider gives 330 px.
     */
    private int getHeightLikeFiveUnitsRows(LayoutInflater inflater) {
        // bottom menu fragment height is 5 rows
        View view = inflater.inflate(R.layout.unit_bottom_menu_list_item, mContent, false);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return (view.getMeasuredHeight() + mDividerHeight) * 5;
    }

    private void initContent(int contentId, int height) {
        mContent = (ViewGroup) mRootView.findViewById(contentId);
        ViewGroup.LayoutParams p = mContent.getLayoutParams();
        p.height = height;
        mContent.setLayoutParams(p);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.bottom_map_menu, container, false);

        // init buttons click listeners
        mRootView.findViewById(R.id.units).setOnClickListener(menuButtonListener);

        // root view itself doesn't consume clicks
        mRootView.setClickable(false);

        // Must be measured before the phone margin below is set, since the margin hides exactly
        // this height.
        int contentHeightSpec = getHeightLikeFiveUnitsRows(inflater);

        if (isPhone) {
            // init content view (animated for phone)
            initContent(R.id.phone_content, contentHeightSpec);

            // update map padding on layout changes
            mRootView.addOnLayoutChangeListener(contentSizeListener);
            // create root params and move content just below screen edge
            mRootLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
            // A negative margin equal to the content height pushes the content below the screen
            // edge, leaving only the buttons visible.
            mRootLayoutParams.bottomMargin = -contentHeightSpec;
            mRootView.setLayoutParams(mRootLayoutParams);
        }
        else {
            // init content view (isn't animated for tablet)
            initContent(R.id.tablet_content, contentHeightSpec);
            // get content root (contains content itself, but has margin to arrange content view)
            mTabletContentBg = mRootView.findViewById(R.id.tablet_content_bg);

            // get slide buttons container and calculate it's height
            final View buttonsContainer = mRootView.findViewById(R.id.buttons_container);
            int height;
            buttonsContainer.measure(View.MeasureSpec.UNSPECIFIED,
                                     View.MeasureSpec.UNSPECIFIED);
            height = buttonsContainer.getMeasuredHeight();
            // set map padding so the buttons don't cover the map
            mActivity.setMapPadding(0, 0, 0, height);
        }

        // show content if previous state was 'show content'
        if (getArguments().getInt(CURRENT_MENU_KEY, 0) != 0) {
            // The stored value is a button's view id, so the restored button is found by that id.
            View button = mRootView.findViewById(getArguments().getInt(CURRENT_MENU_KEY, 0));
            addContentByButtonId(button.getId());
            if (isPhone) {
                // On restore the phone menu is placed open directly, without animation.
                mRootLayoutParams.bottomMargin = 0;
                mRootView.setLayoutParams(mRootLayoutParams);
            }
            else {
                setBottomMenuVisibility(true);
            }
            button.setSelected(true);
        }

        return mRootView;
    }

    /**
     * Map padding is the visible part of the menu. Example: a 400 px root with margin -330 gives
     * 70 px, the buttons only.
     */
    private View.OnLayoutChangeListener contentSizeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mActivity != null) {
                // set actual map padding, so it displayed properly
                int totalHeight = bottom - top + mRootLayoutParams.bottomMargin;
                mActivity.setMapPadding(0, 0, 0, totalHeight);
            }
        }
    };

    /**
     * Closed and tap: open with that content. Open and same button: close. Open and another
     * button: swap content with no animation.
     */
    private View.OnClickListener menuButtonListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int contentId = getArguments().getInt(CURRENT_MENU_KEY, 0);
                int id = v.getId();

                if (contentId != 0) {
                    // if current content isn't hidden and we press same button
                    if (contentId == id) {
                        // hide bottom menu
                        setBottomMenuVisibility(false);
                        // remove old content
                        mContent.removeAllViews();
                        // update content state
                        getArguments().putInt(CURRENT_MENU_KEY, 0);
                        // set proper button selection
                        v.setSelected(false);
                    }
                    else {
                        // remove old content
                        mContent.removeAllViews();
                        // add new content
                        addContentByButtonId(id);
                        // update content state
                        getArguments().putInt(CURRENT_MENU_KEY, id);
                        // set proper button selection
                        ViewGroup buttons = (ViewGroup) mRootView
                            .findViewById(R.id.buttons_container);
                        if (buttons != null) {
                            for (int i = 0; i < buttons.getChildCount(); i++) {
                                // Clears the previous selection so only the tapped button stays
                                // selected.
                                buttons.getChildAt(i).setSelected(false);
                            }
                        }
                        v.setSelected(true);
                    }
                }
                else {
                    // add new content
                    addContentByButtonId(id);
                    // update content state
                    getArguments().putInt(CURRENT_MENU_KEY, id);
                    // show bottom menu
                    setBottomMenuVisibility(true);
                    // set button selection
                    v.setSelected(true);
                }
            }
        };

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView != null) {
            // Saved into the arguments rather than outState so the restore in showUnitsList finds
            // it. ListView returns -1 when nothing is checked, and the restore skips -1.
            getArguments().putInt("list_position", listView.getCheckedItemPosition());
        }
    }

    private void showUnitsList() {
        if (!isPhone) {
            // set gravity for content to arrange it properly
            ((LinearLayout.LayoutParams) mTabletContentBg.getLayoutParams()).gravity =
                Gravity.CENTER;
        }

        // create content view
        listView = new ListView(mActivity);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                            ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setDividerHeight(mDividerHeight);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // the adapter of a list shown before stops listening before it is replaced
        if (mAdapter != null) {
            mAdapter.unregisterListeners();
        }
        // assign adapter
        mAdapter = new UnitsBottomMenuAdapter(mActivity, new ListChangesListener() {
            @Override
            public void onDataChanged(Unit unit) {
                // reset selection, because the selected unit has changed
                if (listView != null && selectedUnit != null && selectedUnit == unit) {
                    listView.clearChoices();
                    listView.requestLayout();
                }
            }
        });
        listView.setAdapter(mAdapter);

        // no divider after the last item
        listView.setFooterDividersEnabled(false);

        // zoom on unit clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Treats the adapter's item id as a session item id, so UnitsBottomMenuAdapter
                // must return unit ids from getItemId.
                Item item = Session.getInstance().getItem(id);
                if (item != null && item instanceof Unit) {
                    selectedUnit = (Unit) item;
                    UnitUtils.Position pos = UnitUtils.getPositionFromMessageParams((Unit) item);
                    if (pos != null) {
                        // On tablets the bottom padding equals the panel height, so the centered
                        // unit is not under the panel.
                        if (isPhone) {
                            mActivity.setMapCenterWithMarkerPadding(pos.getLat(), pos.getLon());
                        }
                        else {
                            mActivity.setMapCenterWithCustomPadding(pos.getLat(), pos.getLon(),
                                                                    0, 0, 0,
                                                                    mTabletContentBg.getHeight());
                        }
                    }
                }
            }
        });

        // display list
        mContent.addView(listView);

        // create empty view
        TextView emptyView = new TextView(mActivity);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                             ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                              getResources().getDimension(R.dimen.no_units_text_size));
        emptyView.setText(R.string.no_units);
        mContent.addView(emptyView);

        // show empty view if list is empty, otherwise display list
        listView.setEmptyView(emptyView);

        // restore previously checked list item
        if (getArguments() != null && getArguments().getInt("list_position", -1) != -1) {
            listView.setItemChecked(getArguments().getInt("list_position"), true);
        }
    }

    private void showNotifications() {
        if (!isPhone) {
            // set gravity for content to arrange it properly
            ((LinearLayout.LayoutParams) mTabletContentBg.getLayoutParams()).gravity =
                Gravity.LEFT;
        }

        // fill placeholder notifications text
        TextView tv = new TextView(mActivity);
        for (int i = 0; i < 10; i++) {
            tv.setText(tv.getText() + "\r\nNotification " + i);
        }
        // display notifications
        mContent.addView(tv);
    }

    /**
     * Ids other than these two add no content.
     */
    private void addContentByButtonId(int buttonId) {
        switch (buttonId) {
            case R.id.units:
                showUnitsList();
                break;
            case R.id.notifications:
                showNotifications();
                break;
        }
    }

    /**
     * On phones, hiding animates to minus the content's current height, and showing starts from
     * the current margin, so a half-finished animation continues from where it stands.
     */
    private void setBottomMenuVisibility(boolean show) {
        if (show) {
            if (isPhone) {
                animateMenu(mRootLayoutParams.bottomMargin, 0);
            }
            else {
                mTabletContentBg.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (isPhone) {
                animateMenu(0, -mContent.getHeight());
            }
            else {
                mTabletContentBg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the UI thread through a Handler, about every 16 ms for 200 ms, and the last frame
     * snaps to the end value. With accelerate easing, t is squared: for -330 to 0 at 100 ms, t =
     * 0.25 and the margin is -247.
     */
    private void animateMenu(final int start, final int end) {
        final long startTime = SystemClock.uptimeMillis();
        final long duration = 200;
        final Interpolator interpolator = new AccelerateInterpolator();
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsedTime = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsedTime / duration);
                int newY = (int) (start + (end - start) * t);
                if (elapsedTime >= duration) {
                    newY = end;
                }
                else {
                    handler.postDelayed(this, 16);
                }
                mRootLayoutParams.bottomMargin = newY;
                mRootView.setLayoutParams(mRootLayoutParams);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // the units list's adapter stops listening with the view it was made for
        if (mAdapter != null) {
            mAdapter.unregisterListeners();
        }
        super.onDestroyView();
    }

    // return current bottom menu height
    public int getBottomMenuHeight() {
        if (mTabletContentBg != null && mTabletContentBg.getVisibility() == View.VISIBLE) {
            return mTabletContentBg.getHeight();
        }
        else {
            return 0;
        }
    }

    // dataset change listener
    public interface ListChangesListener {
        public void onDataChanged(Unit unit);
    }
}
