/*
 * Supplies the rows of the bottom-menu unit list, one per unit from the session, with icon, name,
 * time since the last position, address and an active/inactive status image. getView records which
 * row view shows which position in unitViews. Handlers on each unit and on the session then find a
 * unit's row through mData.indexOf and redraw only that row on the UI thread, which requires the
 * Context to be an Activity. Addresses come from UnitUtils' cache and resolveAddress, and a tag on
 * the position view keeps late results off rows that were reused for another unit. The owner must
 * call unregisterListeners to detach the handlers.
 */
package com.jalberix.gps_trace_orange.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.BottomMenuFragment;
import com.jalberix.gps_trace_orange.utils.TimeUtils;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.ItemIcon;
import com.wialon.item.Unit;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitsBottomMenuAdapter extends BaseAdapter {

	private static Logger log = LoggerFactory.getLogger(UnitsBottomMenuAdapter.class);

	/**
	 * Rows follow this list's order. When the session has no units, an empty list is used so the
	 * count is 0.
	 */
	private List<Unit> mData;

	private Context mContext;

	/**
	 * Icon size in pixels for 60 dp; at density 2.0 it is 120, passed to getIconUrl.
	 */
	private final int mImageSize;
	
	/**
	 * Holds the last view handed out for each position, each view under one position only. Updates
	 * find it through mData.indexOf(unit).
	 */
	private SparseArray<View> unitViews = new SparseArray<View>();
	
	/**
	 * Told about a deleted unit after the list has been redrawn.
	 */
	private BottomMenuFragment.ListChangesListener listChangesListener;
	
	public UnitsBottomMenuAdapter(Context context, BottomMenuFragment.ListChangesListener listChangesListener) {
		mContext = context;
		this.listChangesListener = listChangesListener;
		mData = Session.getInstance().getItems(Unit.class);
		
		if (mData == null) {
			mData = new ArrayList<Unit>();
		}
		float density = context.getResources().getDisplayMetrics().density;
		mImageSize = (int) (density * 60);
		// This session listener is removed only in unregisterListeners.
		Session.getInstance().addListener(mServerUpdatedEvent, Session.events.serverUpdated);
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows whose unit has no position in its message params cannot be clicked.
		UnitUtils.Position unitPosition = UnitUtils
				.getPositionFromMessageParams(getItem(position));
		if (unitPosition == null)
			return false;
		return true;
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Unit getItem(int position) {
		// An out-of-range position yields null instead of throwing; getView skips binding for
		// null.
		Unit item = null;
		try {
			item = mData.get(position);
		} catch (Exception e) {

		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return mData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.unit_bottom_menu_list_item, parent, false);
		}
		// The view is recorded before updateUnit, which looks the row up in unitViews. A recycled
		// view first leaves the position it showed before.
		int recorded = unitViews.indexOfValue(convertView);
		if (recorded >= 0) {
			unitViews.removeAt(recorded);
		}
		unitViews.put(position, convertView);
		Unit unit = getItem(position);
		if (unit != null) {
			updateUnit(unit);
			// Listeners are added each time a row is bound; unregisterListeners removes them for
			// every unit in mData.
			registerToUnitUpdate(unit);
		}

		return convertView;
	}

	/**
	 * Reloads only the icon. A unit with no recorded row gives index -1 or an unbound position, so
	 * nothing is drawn.
	 */
	private EventHandler mChangeIconEvent = new EventHandler() {

		@Override
		public void onEvent(Enum<?> type, final Object object, Object oldData, Object newData) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Unit unit = (Unit) object;
					
					View unitView = unitViews.get(mData.indexOf(unit));
					if (unitView == null) {
						return;
					}
					ImageView iconView = (ImageView) unitView.findViewById(R.id.icon);
					Picasso
						.with(mContext)
						.load(unit.getIconUrl(mImageSize))
						.into(iconView);
				}
			});
		}
	};

	/**
	 * New message params change time, address and status, so the whole row is refilled.
	 */
	private EventHandler mChangeMessageParamsEvent = new EventHandler() {

		@Override
		public void onEvent(Enum<?> type, final Object object, Object oldData, Object newData) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Unit unit = (Unit)object;
					updateUnit(unit);
				}
			});
			
		}
	};

	/**
	 * Redraws the whole list, then passes the deleted unit to the listener if one was given.
	 */
	private EventHandler mItemDeletedEvent = new EventHandler() {

		@Override
		public void onEvent(Enum<?> type, final Object object, Object oldData, Object newData) {

			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {

					UnitsBottomMenuAdapter.this.notifyDataSetChanged();

					if (UnitsBottomMenuAdapter.this.listChangesListener != null) {
						UnitsBottomMenuAdapter.this.listChangesListener.onDataChanged((Unit) object);
					}
				}
			});
		}
	};

	private EventHandler mChangeNameEvent = new EventHandler() {

		@Override
		public void onEvent(Enum<?> type, final Object object, Object oldData, Object newData) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Unit unit = (Unit)object;
					updateUnit(unit);
					// A new name can move the unit in the session's list, so every row is drawn
					// again.
					notifyDataSetChanged();
				}
			});
			
		}
	};
	
	/**
	 * Fills every field of the unit's row. Without a position it shows the "never" text, the
	 * empty-info text and the off status.
	 */
	private void updateUnit(Unit unit) {
		View unitView = unitViews.get(mData.indexOf(unit));

		if (unitView != null) {
			ImageView iconView = (ImageView) unitView.findViewById(R.id.icon);
			TextView nameView = (TextView) unitView.findViewById(R.id.name);
			TextView timeView = (TextView) unitView.findViewById(R.id.time);
			final TextView positionView = (TextView) unitView.findViewById(R.id.position);
			ImageView status = (ImageView) unitView.findViewById(R.id.status);
			// An address that arrives after the row shows another unit is not set.
			positionView.setTag(unit);
			Picasso
				.with(mContext)
				.load(unit.getIconUrl(mImageSize))
				.placeholder(R.drawable.no_icon_placeholder)
				.into(iconView);
			nameView.setText(unit.getName());
			
			final UnitUtils.Position position = UnitUtils.getPositionFromMessageParams(unit);
			log.info("updateUnit " + position);
			if(position != null){
				timeView.setText(TimeUtils.getTimeAgo(
						mContext, 
						Session.getInstance().getServerTime(), 
						position.getTime()));
				
				// A cached address is shown at once; resolveAddress still runs and may replace it.
				if (UnitUtils.unitAddressesCache.get(unit) != null) {
					positionView.setText(UnitUtils.unitAddressesCache.get(unit));
					
				}
				UnitUtils.resolveAddress(unit, position, new UnitUtils.AddressesCallbacks() {
					
					@Override
					public void onAddressResolved(final Unit unit, final String address) {
						log.info("bottom_menu onAddressResolved " + unit.getName()+ " " +address+" "+mContext+" "+positionView);
						// Cached so the next bind of this unit shows the address without waiting.
						UnitUtils.unitAddressesCache.put(unit, address);

						if (mContext != null && positionView != null) {
							((Activity)mContext).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Identity check against the tag set above: if the row now
									// shows another unit, the address is dropped.
									if (positionView.getTag() == unit) {
										positionView.setText(address);
									}
								}
							});
						}
						
					}
				});
				// Active or not is decided by TimeUtils from the server time and the position's
				// time.
				if(TimeUtils.isUnitActive(mContext, Session.getInstance().getServerTime(), position.getTime())){
					status.setImageResource(R.drawable.status_on);
				}else{
					status.setImageResource(R.drawable.status_off);
				}
			}else{
				timeView.setText(mContext.getString(R.string.never));
				positionView.setText(mContext.getString(R.string.empty_info));
				status.setImageResource(R.drawable.status_off);
			}
			
		}else {
			Log.e("TAG", "Adapter unitView is Null");
		}
	}
	
	/**
	 * On every server update, refreshes the time and status of each row, leaving name, icon and
	 * address as they are.
	 */
	private EventHandler mServerUpdatedEvent = new EventHandler() {
		
		@Override
		public void onEvent(Enum<?> type, Object object, Object oldData, Object newData) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(mData != null){
						for(Unit unit:mData){
							updateUnitStatus(unit);
						}
					}
				}
			});
			
		}
	};
	
	
	/**
	 * Updates only the time and status; a unit without a position leaves its row unchanged.
	 */
	private void updateUnitStatus(Unit unit) {
		View unitView = unitViews.get(mData.indexOf(unit));
		if (unitView != null) {
			ImageView status = (ImageView) unitView.findViewById(R.id.status);
			TextView timeView = (TextView) unitView.findViewById(R.id.time);
			UnitUtils.Position position = UnitUtils.getPositionFromMessageParams(unit);
			if(position != null){
				timeView.setText(TimeUtils.getTimeAgo(
						mContext, 
						Session.getInstance().getServerTime(), 
						position.getTime()));
				if(TimeUtils.isUnitActive(mContext, Session.getInstance().getServerTime(), position.getTime())){
					status.setImageResource(R.drawable.status_on);
				}else{
					status.setImageResource(R.drawable.status_off);
				}
			}
		}
	};
	

	/**
	 * The same four handler objects are shared by all units, so each handler finds its row from
	 * the unit it is given.
	 */
	private void registerToUnitUpdate(Unit unit) {
		unit.addListener(mChangeMessageParamsEvent, Unit.events.changeMessageParams);
		unit.addListener(mChangeIconEvent, ItemIcon.events.changeIcon);
		unit.addListener(mItemDeletedEvent, Item.events.itemDeleted);
		unit.addListener(mChangeNameEvent, Item.events.changeName);
	}

	/**
	 * Removes the session listener and the listeners added to the units in the list.
	 */
	public void unregisterListeners() {
		Session.getInstance().removeListener(mServerUpdatedEvent, Session.events.serverUpdated);
		// Only units in mData at the time of the call are detached.
		for (Unit unit : mData) {
			unit.removeListener(mChangeMessageParamsEvent, Unit.events.changeMessageParams);
			unit.removeListener(mChangeIconEvent, ItemIcon.events.changeIcon);
			unit.removeListener(mItemDeletedEvent, Item.events.itemDeleted);
			unit.removeListener(mChangeNameEvent, Item.events.changeName);
		}
	}

}
