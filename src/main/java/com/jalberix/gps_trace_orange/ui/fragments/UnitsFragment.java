/*
 * Lists the session's units in a swipe-menu list and routes row actions. Edit opens an edit screen
 * with the unit id; delete asks for confirmation and then removes the unit through the session. An
 * add button opens the creation screen and is visible only while the session reports the
 * "avl_unit" feature as 1. A session listener re-runs that check on each feature update. The
 * adapter's listeners and the session listener are made in setContent and removed in
 * onDestroyView.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.daimajia.swipe.SwipeAdapter;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.adapters.UnitsSwipableMenuAdapter;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the adapter to receive the action picked from a row's swipe menu.
 */
public class UnitsFragment extends BaseHeaderFragment implements UnitsSwipableMenuAdapter.UnitActionListener {

    private ListView mListView;
    private UnitsSwipableMenuAdapter mAdapter;
    private Button addUnit;
    // checks the add button on feature updates while the view lives
    private EventHandler featuresListener;

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View content = inflater.inflate(R.layout.fragment_units, container, false);
        mListView = (ListView) content.findViewById(R.id.list);
        addUnit = (Button) content.findViewById(R.id.add_unit);

        addUnit.setText(" + " + getResources().getString(R.string.add_unit));

        addUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                CreateUnitFragment fragment = new CreateUnitFragment();
                Bundle args = new Bundle();
                // The creation screen gets an empty arguments bundle, while the edit screen below
                // gets the unit id.
                fragment.setArguments(args);

                // Replaces the content container and records the step under the "units" back stack
                // name, so back returns to this list.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_container, fragment, UnitsFragment.class.getName())
                        .addToBackStack("units")
                        .commit();
            }
        });

        // Takes the units the session holds now; a null result becomes an empty list so the
        // adapter always gets a list.
        List<Unit> units =
                Session.getInstance().getItems(Unit.class);

        if (units == null) {
            units = new ArrayList<>();
        }

        mAdapter = new UnitsSwipableMenuAdapter(getActivity(), units);
        mAdapter.registerUnitActionListener(this);
        mListView.setAdapter(mAdapter);
        mAdapter.setMode(SwipeAdapter.Mode.Single);

        featuresListener = new EventHandler() {
            @Override public void onEvent(Enum event, Object object, Object oldData, Object newData) {
                // The callback touches a view, so the check is handed to runOnUiThread rather than
                // run where the session delivers the event.
                UnitsFragment.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        checkBillingService();
                    }
                });
            }
        };
        // Added once per view and removed in onDestroyView, so views built later do not pile up
        // listeners.
        Session.getInstance().addListener(featuresListener, Session.events.featuresUpdated);

        // Also checks once at creation, since the listener only reacts to later updates.
        checkBillingService();
        return content;
    }

    private void checkBillingService() {

        // Skips the check while no view has been built. INVISIBLE below keeps the button's space
        // in the layout, unlike GONE.
        if (addUnit != null) {
            // Unit adding is available
            if (Session.getInstance().checkFeature("avl_unit") == 1)
                addUnit.setVisibility(View.VISIBLE);
            else {
                // Unit adding is disabled or not allowed
                addUnit.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Null actions are ignored; NOTIFICATIONS and TRACK are accepted but do nothing, so only EDIT
     * and DELETE have an effect.
     */
    @Override public void onActionFired(Unit unit, UnitsSwipableMenuAdapter.ACTION action) {
        if (action == null) {
            return;
        }
        switch (action) {
            case NOTIFICATIONS:
                break;
            case TRACK:
                break;
            case EDIT:
                FragmentManager fragmentManager = getFragmentManager();
                EditUnitFragment fragment = new EditUnitFragment();
                Bundle args = new Bundle();
                // The edit screen gets the unit to edit through this id under KEY_EDIT_UNIT_ID.
                args.putLong(EditUnitFragment.KEY_EDIT_UNIT_ID, unit.getId());
                fragment.setArguments(args);

                fragmentManager.beginTransaction()
                        .replace(R.id.content_container, fragment, UnitsFragment.class.getName())
                        .addToBackStack("units")
                        .commit();
                break;
            case DELETE:
                showDeleteConfirmationPrompt(unit);
                break;
        }
    }

    private void showDeleteConfirmationPrompt(final Unit unit) {
        // Nothing is deleted unless OK is pressed in this dialog.
        UIUtils.showOkCancelDialog(getActivity(), R.string.delete_unit, R.string.delete_unit_approvement, R.string.delete,
                new OkCancelDialogFragment.OkBtnListener() {
                    @Override public void onOkPressed() {
                        // The progress dialog stays up until the success callback hides it.
                        UIUtils.showProgressDialog(getActivity(), getResources().getString(R.string.deleting_unit));
                        // The deletion goes through the session with a response handler; the
                        // adapter is told to redraw only in the success callback.
                        Session.getInstance().deleteItem(unit, new ResponseHandler() {
                            @Override public void onSuccess(String response) {
                                super.onSuccess(response);
                                // Both callbacks do their dialog and adapter work through
                                // runOnUiThread.
                                UnitsFragment.this.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        UIUtils.hideProgressDialog(getActivity());
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override public void onFailure(int errorCode, Throwable throwableError) {
                                super.onFailure(errorCode, throwableError);
                                UnitsFragment.this.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.failed_remove_unit));
                                    }
                                });
                            }
                        });
                    }
                });
    }

    @Override public void onDestroyView() {
        // The adapter and the features listener were made with this view and stop listening with
        // it; the next view makes new ones.
        mAdapter.unregisterListeners();
        Session.getInstance().removeListener(featuresListener, Session.events.featuresUpdated);
        super.onDestroyView();
    }

    /**
     * Unregisters the adapter's listeners here as well; the null check covers the case where no
     * view was ever built.
     */
    @Override public void onDetach() {

        if (mAdapter != null) {
            mAdapter.unregisterListeners();
        }

        super.onDetach();
    }
}
