/*
 * Runs the main screen: a map fragment in the content container, a bottom menu fragment that
 * starts hidden, and a left sliding menu whose fragment sits in a FrameLayout built in code.
 * Session state drives navigation. With no session id on create or resume, or an invalidSession
 * event while the activity is visible, it finishes and opens LoginActivity. Fragments and layout
 * click handlers call the public methods to move the map, show the bottom menu, swap content and
 * pop the back stack. onCreate must build the sliding menu before onRestoreInstanceState,
 * onSaveInstanceState or onBackPressed use mMenu.
 */
package com.jalberix.gps_trace_orange.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.anim.MenuSlideAnimation;
import com.jalberix.gps_trace_orange.ui.fragments.BottomMenuFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SlidingMenuFragment;
import com.jalberix.gps_trace_orange.ui.fragments.VtmMapFragment;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseMapFragment;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

public class MainActivity extends Activity {

	/**
	 * Bundle key for whether the sliding menu was open; onSaveInstanceState writes it and
	 * onRestoreInstanceState reads it.
	 */
	private static final String MENU_IS_OPEN_KEY = "menu_is_open_key";
	
	private SlidingMenu mMenu;
	
	private SlidingMenuFragment mSlidingMenuFragment;
	
	/**
	 * On a first start this is a new instance. After recreation it is looked up by its class-name
	 * tag, so setBottomMenuVisibility works in both cases.
	 */
	private Fragment mBottomMenu;

	/**
	 * True between onResume and onPause; the invalid-session handler only reenters while it is
	 * true.
	 */
	private boolean mIsActivityVisible;

	/**
	 * Kept so onDestroy can remove this same handler from the session singleton.
	 */
	private EventHandler mInvalidSessionListener;


	/**
	 * The map fragment is tagged with this class's name, and the map methods find it by that tag,
	 * so it must match the class getNewMapFragment creates.
	 */
	private static Class getMapFragmentClass(){		
		return VtmMapFragment.class;
	}
	
	private static Fragment getNewMapFragment(){
		return new VtmMapFragment();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// finish only marks the activity to close, so the setup below still runs after reenter.
		if(Session.getInstance().getId() == null){
			reenter();
		}
		setContentView(R.layout.activity_main);

        // Without the dual-pane resource flag the screen is locked to portrait.
        if(!getResources().getBoolean(R.bool.prefer_dual_pane)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        FragmentManager fragmentManager = getFragmentManager();

        // switching fragments according to savedInstanceState
		if(savedInstanceState == null){
			// Only on a first start; after recreation the fragment manager restores both fragments
			// itself.
			Fragment newFragment = getNewMapFragment();

			mBottomMenu = new BottomMenuFragment();
			mBottomMenu.setArguments(new Bundle());

            // Both fragments are added in one transaction and kept off the back stack, so Back
            // never removes them; the bottom menu stays hidden until
            // setBottomMenuVisibility(true).
            fragmentManager
                .beginTransaction()
                .disallowAddToBackStack()
                .add(R.id.content_container, newFragment, getMapFragmentClass().getName())
                .add(R.id.bottom_menu_container, mBottomMenu, BottomMenuFragment.class.getName())
                .hide(mBottomMenu)
                .commit();
			
		}else{
			// get already instantiated fragment object after change of layout
			mBottomMenu = getFragmentManager().findFragmentByTag(BottomMenuFragment.class.getName());
		}
		// addSlidingMenu sets mMenu and mSlidingMenuFragment, which onRestoreInstanceState, called
		// after onCreate, relies on.
		addInvalidSessionListener();
		addSlidingMenu();
		
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Defaults to false when the key is absent.
		boolean isOpen = savedInstanceState.getBoolean(MENU_IS_OPEN_KEY, false);
		if(isOpen){
			mMenu.showMenu();
			mSlidingMenuFragment.updateSelectedPosition(getCurrentContentFragment());
		}
	}

	private void addInvalidSessionListener (){
		Session.getInstance().addListener(mInvalidSessionListener = new EventHandler() {
			@Override
			public void onEvent(Enum<?> type, Object sender, Object oldData,
					Object newData) {
				
				// The event is posted to the UI thread, and visibility is checked when the
				// Runnable runs, not when the event arrives.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (mIsActivityVisible) {
							MainActivity.this.reenter();
						}
					}
				});
			}
		}, Session.events.invalidSession);
	}
	/**
	 * Unlike logout, this starts LoginActivity without the SKIP_SPLASH extra.
	 */
	public void reenter(){
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Each of the four map methods looks the map fragment up by tag and does nothing if none is
	 * found or it is not a BaseMapFragment.
	 */
	public void setMapCenter(double latitude, double longitude){
		Fragment mapFragment = getFragmentManager().findFragmentByTag(getMapFragmentClass().getName());
		if(mapFragment != null &&
				mapFragment instanceof BaseMapFragment){
			BaseMapFragment fragment = (BaseMapFragment) mapFragment; 
			fragment.centerMap(latitude, longitude);
		}
	}
	
	public void setMapCenterWithMarkerPadding(double latitude, double longitude){
		Fragment mapFragment = getFragmentManager().findFragmentByTag(getMapFragmentClass().getName());
		if(mapFragment != null &&
				mapFragment instanceof BaseMapFragment){
			BaseMapFragment fragment = (BaseMapFragment) mapFragment; 
			fragment.centerMapWithMarkerPadding(latitude, longitude);
		}
	}
	
	public void setMapCenterWithCustomPadding(double latitude, double longitude, int left, int top, int right, int bottom){
		Fragment mapFragment = getFragmentManager().findFragmentByTag(getMapFragmentClass().getName());
		if(mapFragment != null &&
				mapFragment instanceof BaseMapFragment){
			BaseMapFragment fragment = (BaseMapFragment) mapFragment; 
			fragment.centerMapWithCustomPadding(latitude, longitude, left, top, right, bottom);
		}
	}
	
	public void setMapPadding(int left, int top, int right, int bottom){
		Fragment mapFragment = getFragmentManager().findFragmentByTag(getMapFragmentClass().getName());
		if(mapFragment != null &&
				mapFragment instanceof BaseMapFragment){
			BaseMapFragment fragment = (BaseMapFragment) mapFragment; 
			fragment.setMapPadding(left, top, right, bottom);
		}
	}
	
	/**
	 * Uses show/hide rather than add/remove, so the fragment keeps its views; does nothing when
	 * mBottomMenu was never found.
	 */
	public void setBottomMenuVisibility(boolean isVisible){
		if(mBottomMenu != null){
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.disallowAddToBackStack();
			if(isVisible){
				transaction.show(mBottomMenu);
			}else{
				transaction.hide(mBottomMenu);
			}
			
			transaction.commit();
		}
	}
	
	/**
	 * Takes a View so it can be bound as a layout click handler; toggle(true) animates the slide.
	 */
	public void toggleMenu(View v){
		if(mMenu != null){
			mMenu.toggle(true);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mMenu is set in onCreate, so it exists by the time state is saved.
		outState.putBoolean(MENU_IS_OPEN_KEY, mMenu.isMenuShowing());
	}
	
	private void addSlidingMenu(){
		// The menu opens by touch only near the screen edge (margin threshold 20), is 230 dp wide,
		// and fades both menu and content by 0.35.
		mMenu = new SlidingMenu(this);
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mMenu.setTouchmodeMarginThreshold(20);
		mMenu.setBehindWidth((int) UIUtils.dpToPx(230f));
		mMenu.setAboveOffset(0);
		mMenu.setFadeEnabled(true);
		mMenu.setContentFadeEnabled(true);
		mMenu.setFadeDegree(0.35f);
		mMenu.setContentFadeDegree(0.35f);
		mMenu.setMode(SlidingMenu.LEFT);
		mMenu.setBehindCanvasTransformer(new MenuSlideAnimation());
        mMenu.setBehindScrollScale(0.0f);
		mMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		// Container made in code with the menu_container id, so the transaction below has a view
		// to put SlidingMenuFragment into.
		FrameLayout fl = new FrameLayout(this);
		fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		fl.setId(R.id.menu_container);
		mMenu.setMenu(fl);
		
		// Runs on every onCreate, so a new SlidingMenuFragment replaces any restored one and the
		// field always points at the one in the container.
		getFragmentManager().beginTransaction().
			replace(R.id.menu_container, mSlidingMenuFragment = new SlidingMenuFragment()).
			commit();
		mMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			
			@Override
			public void onOpen() {
				ImageView toggle = (ImageView) findViewById(R.id.menu_toggle);
				if(toggle != null){
					// A screen can put a drawable id under close_button_key on the toggle to pick
					// its own close icon; otherwise the black close icon is used.
					Object closeButtonKey = toggle.getTag(R.id.close_button_key);
					if(closeButtonKey != null && closeButtonKey instanceof Integer){
						toggle.setImageResource((Integer)closeButtonKey);
					}else{
						toggle.setImageResource(R.drawable.sm_close_black);
					}
					// Highlights the menu entry that matches the fragment now in the content
					// container.
					mSlidingMenuFragment.updateSelectedPosition(getCurrentContentFragment());
				}
				
			}
		});
		mMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			
			@Override
			public void onClose() {
				ImageView toggle = (ImageView) findViewById(R.id.menu_toggle);
				if(toggle != null){
					toggle.setImageResource(R.drawable.hamburger);
				}
				
			}
		});
	}
	
	/**
	 * Removes every account of the app's account type, logs the session out with an empty handler,
	 * then opens login skipping the splash.
	 */
	public void logout(View view) {
		AccountManager accountManager = AccountManager.get(view.getContext());
		Account[] accounts = accountManager.getAccountsByType(getString(R.string.orange_account_type));
		for(Account account : accounts){
			accountManager.removeAccount(account, null, null);
		}
		Session.getInstance().logout(new ResponseHandler() {
		});
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(LoginActivity.SKIP_SPLASH, true);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open menu; only with the menu closed does the default back handling
		// run.
		if(mMenu.isMenuShowing()){
			mMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * The back stack is cleared before the new fragment is added, so it holds at most one
	 * "menu_item" entry. For example, map, then A, then B: opening B pops A's entry, so Back from
	 * B returns to the map. A null fragment only closes the menu.
	 */
	public void switchContent(Fragment fragment){
		if(fragment != null){
			clearBackStack(null);
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.
					beginTransaction().
					replace(R.id.content_container, fragment, fragment.getClass().getName()).
					addToBackStack("menu_item").
					commit();
			
		}
		mMenu.showContent();
	}

    /**
     * Returns the fragment currently shown in the content container.
     *
     * @return Fragment currently in content container
     */
	public Fragment getCurrentContentFragment() {
		return getFragmentManager().findFragmentById(R.id.content_container);
	}
	
	public void clearBackStack(View view){
        UIUtils.hideSoftKeyboard(this);
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the View parameter allows
		// use as a click handler.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	public void back(View view){
        UIUtils.hideSoftKeyboard(this);
        // Pops only the top entry.
        getFragmentManager().popBackStack();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the session singleton would keep calling into this destroyed activity.
		Session.getInstance().removeListener(mInvalidSessionListener, Session.events.invalidSession);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsActivityVisible = false;
		if (Session.getInstance().getId() != null) {
			// While paused, events are polled every 119000 ms (2 minutes minus 1 second) instead
			// of the 5000 ms used on resume.
			Session.getInstance().setEvtPollInterval(1000 * 60 * 2 - 1000);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsActivityVisible = true;
		if (Session.getInstance().getId() != null) {
			Session.getInstance().setEvtPollInterval(1000 * 5);
		}else{
			reenter();
		}
		// The unit address caches are cleared on every resume, so addresses are resolved again.
		UnitUtils.unitAddressesCache.clear();
		UnitUtils.addressesCache.evictAll();
		UnitUtils.requestUnitsPositions.clear();
		UnitUtils.unitAddressesCallbacks.clear();
	}
	
	/**
	 * Returns 0 when the bottom menu fragment is not found.
	 */
	public int getBottomMenuHeight() {
		Fragment f = getFragmentManager().findFragmentByTag(BottomMenuFragment.class.getName());
		if(f != null && f instanceof BottomMenuFragment){
			return ((BottomMenuFragment)f).getBottomMenuHeight();
		}
		return 0;
	}
}
