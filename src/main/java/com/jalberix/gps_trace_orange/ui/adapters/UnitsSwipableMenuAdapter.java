/*
 * Fills a swipeable list with one row per unit, showing its icon, name, time since its last
 * position, address, altitude, speed and an on/off status image. Each row also has four pull-out
 * buttons that report track, notifications, edit or delete for that row's unit to the one
 * registered listener. generateView builds a row and fillValues refills it; both go through
 * updateUnit, which fills the views and attaches the click listeners, and both subscribe the
 * unit's change handlers. Session, user and unit events all end in notifyDataSetChanged posted to
 * the UI thread, which refills the visible rows. The constructor starts listening at once, so the
 * owner must call unregisterListeners when the list goes away.
 */
package com.jalberix.gps_trace_orange.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeAdapter;
import com.daimajia.swipe.SwipeLayout;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.utils.TimeUtils;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;
import com.wialon.item.User;

import java.util.List;

public class UnitsSwipableMenuAdapter extends SwipeAdapter {

    /**
     * Each value is sent by exactly one of the four buttons wired in handleActions.
     */
    public static enum ACTION {
        TRACK, NOTIFICATIONS, EDIT, DELETE
    }

    // an interface to handle units actions: track, notifications, edit, delete
    public interface UnitActionListener {
        public void onActionFired(Unit unit, ACTION action);
    }

    /**
     * Only one listener is held; registering again replaces the previous one, and it must be set
     * before any button is clicked.
     */
    private UnitActionListener listener;
    public void registerUnitActionListener(UnitActionListener listener) {
        this.listener = listener;
    }

    /**
     * The caller's list itself is kept, so changes the caller makes to it appear after the next
     * notifyDataSetChanged.
     */
    private List<Unit> data;
    /**
     * Every event handler casts this to Activity to reach runOnUiThread, so the adapter must be
     * built with an Activity.
     */
    private Context mContext;

    // size of icon in pixels
    private final int mImageSize;

    // redraws the list when the user's measure units change; null without a user
    private EventHandler measureUnitsHandler;

    /**
     * mImageSize is the icon's pixel size for this screen, for example 60 × density 2.0 = 120
     * pixels, and is passed to getIconUrl so the server sends an icon of that size.
     */
    public UnitsSwipableMenuAdapter(Context context, List<Unit> list) {
        this.mContext = context;
        data = list;
        // calculate optimal image size
        mImageSize = (int) (60 * context.getResources().getDisplayMetrics().density);
        // update data when measure units changed
        handleMeasureUnitsChange();

        // Session listener added here; unregisterListeners removes it with the user and unit
        // listeners.
        registerListeners();
    }

    /**
     * The user is looked up only once, at construction; if nobody is logged in then, no handler is
     * added and measureUnitsHandler stays null.
     */
    private void handleMeasureUnitsChange() {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            measureUnitsHandler = new EventHandler() {
                @Override
                public void onEvent(Enum e, Object sender, Object oldValue, Object value) {
                    // update data, since measure units changed
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The event's arguments are ignored; refilling the rows re-formats
                            // altitude and speed in the current units.
                            notifyDataSetChanged();
                        }
                    });
                }
            };
            user.addListener(measureUnitsHandler, Item.events.changeMeasureUnits);
        }
    }

    /**
     * Every position uses the same id, so all rows share one swipe layout setup.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        // return a resource id of the layout to be swiped
        return R.id.swipe_layout;
    }

    /**
     * Runs only when a new row view is created; every row, new or recycled, then goes through
     * fillValues, which adds the unit listeners as well.
     */
    @Override
    public View generateView(final int position, ViewGroup parent) {
        // inflate a layout for our unit view
        View view = LayoutInflater.from(mContext).inflate(R.layout.unit_menu_list_item, parent,
                                                          false);

        SwipeLayout sw = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));

        // PullOut with the right edge makes a left swipe slide the action buttons in from the
        // right side of the row.
        sw.setShowMode(SwipeLayout.ShowMode.PullOut);

        // set drag direction
        sw.setDragEdge(SwipeLayout.DragEdge.Right);

        // The unit is read by position, so the position must be below getCount.
        Unit unit = data.get(position);

        // update our view
        updateUnit(unit, view);

        // register to unit update
        registerToUnitUpdate(unit);

        return view;
    }

    /**
     * Any exception while filling is printed and swallowed, so that row keeps whatever it showed
     * before.
     */
    @Override
    public void fillValues(int position, View convertView) {
        try {
            // update our view
            updateUnit(data.get(position), convertView);
            // a recycled row may show a unit that no generated view has shown
            registerToUnitUpdate(data.get(position));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null view is skipped without any change; otherwise every field is set on each call, so a
     * recycled row keeps nothing from the unit it showed before.
     */
    private void updateUnit(final Unit unit, View unitView) {
        // update view data from unit
        if (unitView != null) {
            // get view references
            final ImageView iconView = (ImageView) unitView.findViewById(R.id.icon);
            final TextView nameView = (TextView) unitView.findViewById(R.id.name);
            final TextView timeView = (TextView) unitView.findViewById(R.id.time);
            final TextView positionView = (TextView) unitView.findViewById(R.id.position);
            final TextView heightView = (TextView) unitView.findViewById(R.id.height);
            final TextView speedView = (TextView) unitView.findViewById(R.id.speed);
            final ImageView status = (ImageView) unitView.findViewById(R.id.status);
            // An address that arrives after the row shows another unit is not set.
            positionView.setTag(unit);

            // fill our views with data
            Picasso.with(mContext).load(unit.getIconUrl(mImageSize)).placeholder(R.drawable
                                                                      .no_icon_placeholder)
                .into(iconView);
            nameView.setText(unit.getName());

            // When no position can be read, the else branch shows placeholder text and the off
            // status instead.
            UnitUtils.Position position = UnitUtils.getPositionFromMessageParams(unit);

            if (position != null) {
                timeView.setText(TimeUtils.getTimeAgo(mContext,
                                                      Session.getInstance().getServerTime(),
                                                      position.getTime()));

                // A cached address is shown at once, but resolveAddress still runs on every fill,
                // so the text can be replaced by a newer result.
                if (UnitUtils.unitAddressesCache.get(unit) != null) {
                    positionView.setText(UnitUtils.unitAddressesCache.get(unit));
                }

                // resolve address
                UnitUtils.resolveAddress(unit, position,
                                         new UnitUtils.AddressesCallbacks() {
                                             @Override
                                             public void onAddressResolved(Unit u, final String address) {
                                                 // put address resolved for this unit in cache, so
                                                 // we don't need to resolve address again
                                                 UnitUtils.unitAddressesCache.put(u, address);
                                                 // The callback may run off the UI thread, so the
                                                 // text is set inside runOnUiThread.
                                                 if (mContext != null && positionView != null) {
                                                     ((Activity) mContext).runOnUiThread(
                                                         new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 // Identity check against the tag: if the row was
                                                                 // refilled for another unit while the address was
                                                                 // resolving, the late address is dropped.
                                                                 if (positionView.getTag() == u) {
                                                                     positionView.setText(address);
                                                                 }
                                                             }
                                                         });
                                                 }
                                             }
                                         });

                heightView.setText(UnitUtils
                                       .getFormattedAltitude(position.getAltitude(),
                                                             mContext.getResources()));

                speedView.setText(UnitUtils.getFormattedSpeed(position.getSpeed(),
                                                              mContext.getResources()));

                // calculate current unit status
                if (TimeUtils.isUnitActive(mContext, Session.getInstance().getServerTime(),
                                           position.getTime())) {
                    // TimeUtils.isUnitActive compares the server time with the last position's
                    // time to pick the on or off image.
                    status.setImageResource(R.drawable.status_on);
                }
                else {
                    status.setImageResource(R.drawable.status_off);
                }
            }
            else {
                // use default view for no data
                timeView.setText(mContext.getString(R.string.never));
                // Placeholders are set explicitly so a recycled row doesn't keep another unit's
                // address, altitude or speed.
                positionView.setText(mContext.getString(R.string.empty_info));
                heightView.setText(mContext.getString(R.string.empty_info));
                speedView.setText(mContext.getString(R.string.empty_info));
                status.setImageResource(R.drawable.status_off);
            }

            // handle unit action
            handleActions(unitView, unit);
        }
    }

    // when unit data changes we need to update the list
    private EventHandler iconHandler = new EventHandler() {
        @Override
        public void onEvent(Enum e, Object sender, Object oldValue, Object value) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Fires when a unit's message parameters change; a full refresh recomputes time, address,
     * altitude, speed and status.
     */
    private EventHandler messagesHandler = new EventHandler() {
        @Override
        public void onEvent(Enum e, Object sender, Object oldValue, Object value) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * A deleted unit only triggers a refresh here; removing it from data is left to whoever owns
     * the list.
     */
    private EventHandler deleteHandler = new EventHandler() {
        @Override
        public void onEvent(Enum e, Object sender, Object oldValue, Object value) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Shared by the whole list through the Session; skips the refresh when there is no list.
     */
    private EventHandler serverUpdatedListener = new EventHandler() {
        @Override
        public void onEvent(Enum e, Object sender, Object oldValue, Object value) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Every filled row adds the same three handlers to its unit; adding one twice has no effect.
     */
    private void registerToUnitUpdate(Unit unit) {
        // add listeners
        unit.addListener(messagesHandler, Unit.events.changeMessageParams);
        // These are the same handler objects for every unit, so one removeListener per unit in
        // unregisterListeners undoes them.
        unit.addListener(iconHandler, ItemIcon.events.changeIcon);
        unit.addListener(deleteHandler, Item.events.itemDeleted);
    }

    /**
     * Click listeners are replaced on every fill, so a recycled row's buttons report the unit it
     * shows now, not an earlier one.
     */
    private void handleActions(final View convertView, final Unit u) {
        // get buttons references
        ImageButton track = (ImageButton) convertView.findViewById(R.id.track);
        ImageButton notifications = (ImageButton) convertView.findViewById(R.id.notifications);
        ImageButton edit = (ImageButton) convertView.findViewById(R.id.edit);
        ImageButton delete = (ImageButton) convertView.findViewById(R.id.delete);

        // add click listeners
        track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onActionFired(u, ACTION.TRACK);
            }
        });

        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onActionFired(u, ACTION.NOTIFICATIONS);
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onActionFired(u, ACTION.EDIT);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After reporting delete the row is closed by casting its root view, so the root
                // of unit_menu_list_item must be the SwipeLayout.
                listener.onActionFired(u, ACTION.DELETE);
                // close swipe layout
                ((SwipeLayout) convertView).close();
            }
        });
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so an adapter built with null shows no rows.
        return data != null ? data.size() : 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, for example 3 for the fourth row, not the unit's own id.
        return position;
    }

    /**
     * Called once from the constructor; unregisterListeners is the matching removal.
     */
    private void registerListeners() {
        Session.getInstance().addListener(serverUpdatedListener, Session.events.serverUpdated);
    }

    /**
     * Removes the session listener, the user's measure units listener and the listeners added to
     * the units in the list.
     */
    public void unregisterListeners() {
        Session.getInstance().removeListener(serverUpdatedListener, Session.events.serverUpdated);
        User user = Session.getInstance().getCurrUser();
        // The current user is fetched again here; removal uses the handler stored at construction,
        // which is null if no user existed then.
        if (user != null) {
            user.removeListener(measureUnitsHandler, Item.events.changeMeasureUnits);
        }
        // Only units in data at the moment of this call have their three handlers removed.
        for (Unit unit : data) {
            unit.removeListener(messagesHandler, Unit.events.changeMessageParams);
            unit.removeListener(iconHandler, ItemIcon.events.changeIcon);
            unit.removeListener(deleteHandler, Item.events.itemDeleted);
        }
    }
}
