/*
 * Drives the sign-in screen: a splash, then a login form in the top container and a sign-up form
 * in a sliding bottom panel, and turns a successful remote login into the main screen. On a fresh
 * start it either logs in with the first stored account of the configured type or shows the forms,
 * and it saves the credentials back to AccountManager after any successful login.
 * doPostLoginInitialization then sets geocoding parameters, clears address caches, sends its
 * server requests as one batch and opens MainActivity once that batch succeeds. A custom touch
 * listener lets the user drag the panel open, with a darkening shadow on dual-pane layouts.
 */
package com.jalberix.gps_trace_orange.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.jalberix.gps_trace_orange.Constants;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.LoginFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SignUpFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SplashFragment;
import com.jalberix.gps_trace_orange.utils.BitmapUtils;
import com.jalberix.gps_trace_orange.utils.FileCache;
import com.jalberix.gps_trace_orange.utils.MemoryCache;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.Gis;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends Activity {
    /**
     * Intent extra key; when true, no splash fragment is added and the forms are shown without the
     * 500 ms delay.
     */
    static final String SKIP_SPLASH = "skip_splash";
    private static final boolean DEVELOPER_MODE = false;
    private Logger log = LoggerFactory.getLogger(LoginActivity.class);
    private AccountManager mAccountManager;
    private String mAccountType;
    private Bitmap mBackgroundBitmap;
    private ViewGroup mBackgroundLayout;
    /**
     * Created in onCreate on the main thread, so runnables posted to it, such as mShowLogin, run
     * on the UI thread even when posted from a network callback.
     */
    private Handler mHandler;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Replaces whatever is in the two containers (the splash, or forms already shown) with fresh
     * login and sign-up fragments, tagged by class name so other methods can find the login
     * fragment later. commitAllowingStateLoss is needed because this can run from a delayed post
     * or a failure callback after the activity has saved its state, where a plain commit would
     * throw IllegalStateException.
     */
    private Runnable mShowLogin = new Runnable() {
        @Override
        public void run() {
            try {
                LoginFragment loginFragment = new LoginFragment();
                Bundle loginFragmentArguments = new Bundle();
                loginFragment.setArguments(loginFragmentArguments);

                SignUpFragment signUpFragment = new SignUpFragment();
                Bundle signUpFragmentArguments = new Bundle();
                signUpFragment.setArguments(signUpFragmentArguments);

                FragmentManager fm = getFragmentManager();
                fm.beginTransaction()
                        .replace(R.id.top_container, loginFragment, LoginFragment.class.getName())
                        .replace(R.id.bottom_container, signUpFragment, SignUpFragment.class.getName())
                        .commitAllowingStateLoss();

            } catch (Exception ex) {
                // Any failure while building the transaction is printed and swallowed, so the
                // screen just keeps its current fragments.
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEVELOPER_MODE) initLogger();


        setContentView(R.layout.activity_login);
        mBackgroundLayout = (ViewGroup) findViewById(R.id.background);
        mHandler = new Handler();
        mAccountManager = AccountManager.get(this);
        mAccountType = getString(R.string.orange_account_type);


        // Phones without the dual-pane resource flag are locked to portrait; tablets keep free
        // rotation.
        if (!getResources().getBoolean(R.bool.prefer_dual_pane)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The splash is added only on a fresh launch; after recreation the FragmentManager
        // restores the fragments that were there.
        if (savedInstanceState == null && !(getIntent().getBooleanExtra(SKIP_SPLASH, false))) {
            getFragmentManager().beginTransaction().add(R.id.top_container, new SplashFragment()).commit();
        }

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // When the panel finishes expanding, sliding is turned off so the form can be used without
        // dragging it; returnToLogin turns it back on. onBackPressed relies on this disabled state
        // to know the panel is open.
        mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelExpanded(View panel) {
                mSlidingUpPanelLayout.setSlidingEnabled(false);
                Fragment loginFragment = getFragmentManager().findFragmentByTag(LoginFragment.class.getName());
                if (loginFragment != null && loginFragment instanceof LoginFragment) {
                    ((LoginFragment) loginFragment).setSwipeViewVisibility(false);
                }
                if (getResources().getBoolean(R.bool.prefer_dual_pane)) {
                    setBackgroundShadowOnTablet(1f);
                }

            }
        });

        // A session id that is still set from an earlier login is logged out before any new login;
        // the empty handler ignores the outcome.
        if (Session.getInstance().getId() != null) {
            Session.getInstance().logout(new ResponseHandler() {
            });
        }
        // Login is attempted only on a fresh start, not when the activity is recreated with saved
        // state.
        if (savedInstanceState == null) {
            // Only the first account of the type is used; for example with accounts a and b
            // stored, a's name and saved password are tried and b is ignored.
            Account[] accounts = mAccountManager.getAccountsByType(mAccountType);

            if (null != accounts && accounts.length > 0) {
                Account account = accounts[0];
                String user = account.name;
                String password = mAccountManager.getPassword(account);
                login(user, password, new ResponseHandler() {
                    @Override
                    public void onFailure(int errorCode, Throwable throwableError) {
                        super.onFailure(errorCode, throwableError);
                        // If auto-login fails, the forms are shown so the user can enter
                        // credentials by hand.
                        mHandler.post(mShowLogin);
                    }
                });
            } else {
                // With no stored account the forms appear after 500 ms, leaving the splash visible
                // that long, or at once when SKIP_SPLASH is set.
                mHandler.postDelayed(mShowLogin, (getIntent().getBooleanExtra(SKIP_SPLASH, false)) ? 0 : 500);
            }
        }

        Fabric.with(this, new Crashlytics());
    }

    /**
     * Maps the panel's open fraction to the shadow's alpha out of 255: 1f gives 150, 0.5f gives 75
     * and 0f gives a fully transparent shadow.
     */
    private void setBackgroundShadowOnTablet(float fraction) {
        int alpha = (int) (150 * fraction);
        View background = findViewById(R.id.tablet_shadow);
        background.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    @Override
    protected void onStart() {
        super.onStart();

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        try {
            // The background is decoded sampled to the screen size in pixels to keep the bitmap
            // small; it is rebuilt on every start because onStop recycles it.
            mBackgroundBitmap = BitmapUtils.decodeSampledBitmapFromResource(res, R.drawable.login_background, dm.widthPixels, dm.heightPixels);

            // setBackground exists from API 16; older devices use the deprecated
            // setBackgroundDrawable with the same effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBackgroundLayout.setBackground(new BitmapDrawable(res, mBackgroundBitmap));
            } else {
                mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(res, mBackgroundBitmap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The drawable is detached before the bitmap is recycled so the view never draws a
        // recycled bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBackgroundLayout.setBackground(null);
        } else {
            mBackgroundLayout.setBackgroundDrawable(null);
        }

        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs from the login success callback. The default geocoding flags are set first, so a
     * missing or malformed address-format property leaves them in place.
     */
    private void doPostLoginInitialization() {
        int addr_params = Gis.getLevelFlags(4, 5, 3, 0, 0);
        Gis.geocodingParams.flags = addr_params;
        //load addr_params from user properties
        String addr_fmt = Session.getInstance().getCurrUser().getCustomProperty(Constants.ADDRESS_FORMAT_PROPERTY, "");

        if (!TextUtils.isEmpty(addr_fmt)) {
            // The property holds three numbers joined by underscores: "1234_10_5" sets flags 1234,
            // city_radius 10 and dist_from_unit 5. "12_3" has two parts and is ignored; a
            // non-numeric part makes Integer.valueOf throw NumberFormatException, which is not
            // caught here.
            String[] parts = addr_fmt.split("_");
            if (parts.length == 3) {
                addr_params = Integer.valueOf(parts[0]);
                int city_radius = Integer.valueOf(parts[1]);
                int dist_from_unit = Integer.valueOf(parts[2]);
                Gis.geocodingParams.flags = addr_params;
                Gis.geocodingParams.city_radius = city_radius;
                Gis.geocodingParams.dist_from_unit = dist_from_unit;
            }
        }
        // Cached addresses, pending position requests and their callbacks are cleared, so nothing
        // resolved with earlier geocoding settings or for an earlier user is reused.
        log.info("clear addresses cache");
        UnitUtils.unitAddressesCache.clear();
        UnitUtils.addressesCache.evictAll();
        UnitUtils.requestUnitsPositions.clear();
        UnitUtils.unitAddressesCallbacks.clear();

        // Every request made from here until finishBatch is queued into one batch instead of being
        // sent on its own.
        RemoteHttpClient.getInstance().startBatch();

        UpdateSpec updateSpec = new UpdateSpec();
        updateSpec.setMode(1);
        updateSpec.setType("type");
        updateSpec.setData(Item.ItemType.avl_unit);
        updateSpec.setFlags(Constants.defaultUnitsFlags);
        Session.getInstance().updateDataFlags(new UpdateSpec[]{updateSpec}, new ResponseHandler() {
        });

        // Builds a map from hardware type id to {name, hw_category}. Entries that lack any of the
        // three keys are skipped, and a response that is not an array leaves the map empty; the
        // map is written to the file cache in every case.
        Session.getInstance().getHwTypes(null, null, true, new ResponseHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // LinkedTreeMap keeps insertion order, so the cached list follows the server's
                // order.
                Map<Long, String[]> hwTypesMap = new LinkedTreeMap<>();
                JsonElement res = Session.getInstance().getJsonParser().parse(result);
                if (res.isJsonArray()) {
                    JsonArray hwTypes = res.getAsJsonArray();
                    hwTypesMap.clear();
                    for (int i = 0; i < hwTypes.size(); i++) {
                        JsonObject hwType = hwTypes.get(i).getAsJsonObject();
                        if (hwType.has("id") && hwType.has("name") && hwType.has("hw_category")) {
                            hwTypesMap.put(hwType.get("id").getAsLong(), new String[]{hwType.get("name").getAsString(), hwType.get("hw_category").getAsString()});
                        }
                    }
                }
                FileCache.writeHardwareList(getApplicationContext(), hwTypesMap);
            }
        });

        // Stores the user's locale map in MemoryCache; a null or empty response falls back to the
        // defaults parsed from Constants.DEFAULT_LOCALE_VALUE.
        Session.getInstance().getCurrUser().getLocale(new ResponseHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Type typeOfHashMap = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, Integer> localeMap = Session.getInstance().getGson().fromJson(result, typeOfHashMap);
                if (localeMap == null || localeMap.size() == 0) {
                    localeMap = Session.getInstance().getGson().fromJson(Constants.DEFAULT_LOCALE_VALUE, typeOfHashMap);
                }
                MemoryCache.locale = localeMap;
            }
        });

        // Reads settings.combined.services and stores the cost of unit_auto and unit_tracker as
        // integers. Each key on the path must exist, since only the value's type is checked, and
        // each cost must be a numeric string.
        Session.getInstance().getAccountData(true, new ResponseHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                JsonElement res = Session.getInstance().getJsonParser().parse(result);
                if (res.isJsonObject()) {
                    JsonObject accountData = res.getAsJsonObject();
                    if (accountData.get("settings").isJsonObject()) {
                        JsonObject settings = accountData.get("settings").getAsJsonObject();
                        if (settings.get("combined").isJsonObject()) {
                            JsonObject combined = settings.get("combined").getAsJsonObject();
                            if (combined.get("services").isJsonObject()) {
                                JsonObject services = combined.get("services").getAsJsonObject();
                                if (services.get("unit_auto").isJsonObject() && services.get("unit_tracker").isJsonObject()) {
                                    JsonObject unitAuto = services.get("unit_auto").getAsJsonObject();
                                    JsonObject unitTracker = services.get("unit_tracker").getAsJsonObject();
                                    MemoryCache.unitAuto = Integer.valueOf(unitAuto.get("cost").getAsString());
                                    MemoryCache.unitTracker = Integer.valueOf(unitTracker.get("cost").getAsString());
                                }
                            }
                        }
                    }
                }
            }
        });

        // The requests queued since startBatch go out together. The main screen is opened only
        // once the whole batch succeeds; on failure the login form is shown if it is not already
        // (after an auto-login). NEW_TASK with CLEAR_TASK drops this activity from the back
        // stack, so Back does not return to login.
        RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                super.onFailure(errorCode, throwableError);


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showErrorDialog(LoginActivity.this, R.string.server_not_available);
                        if (getFragmentManager().findFragmentByTag(LoginFragment.class.getName()) == null) {
                            mShowLogin.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Public because the login fragment can call it with typed credentials; onCreate also uses it
     * for auto-login.
     */
    public void login(final String login, final String password, ResponseHandler callback) {

        if (!isNetworkAvailable()) {
            // With no connected network the caller's handler gets failure code 4 at once, with no
            // request made, and an error dialog is shown.
            callback.onFailure(4, null);

            UIUtils.showErrorDialog(this, R.string.no_connection);

        } else {
            final Session session = Session.getInstance();
            // The session is initialised against the service URL before every login attempt.
            session.initSession(Constants.SERVICE_API_URL);
            session.login(login, password, new ResponseHandler(callback) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);

                    Account account = null;

                    Account[] orangeAccounts = mAccountManager.getAccountsByType(getString(R.string.orange_account_type));

                    // The loop does not stop at a match, so if several accounts share the login
                    // name the last one is used.
                    for (Account orangeAccount : orangeAccounts) {
                        if (orangeAccount.name.equals(login)) {
                            account = orangeAccount;
                        }
                    }

                    if (account != null) {
                        // A stored password that differs from the one that just worked is
                        // replaced, so the next auto-login uses the new one; a new login name gets
                        // its own account.
                        if (!mAccountManager.getPassword(account).equals(password)) {
                            mAccountManager.setPassword(account, password);
                        }
                    } else {
                        account = new Account(login, mAccountType);
                        mAccountManager.addAccountExplicitly(account, password, null);
                    }

                    // Post-login requests run only after the credentials are saved.
                    doPostLoginInitialization();
                }

                @Override
                public void onFailure(final int errorCode, Throwable throwableError) {
                    super.onFailure(errorCode, throwableError);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            int text;

                            // Error code 7 shows access denied, 8 shows invalid user name or
                            // password, and any other code shows the server-unavailable message.
                            if (errorCode == 7) {
                                text = R.string.access_denied;
                            } else if (errorCode == 8) {
                                text = R.string.invalid_user_name_or_password;
                            } else {
                                text = R.string.server_not_available;
                            }

                            UIUtils.showErrorDialog(LoginActivity.this, text);
                        }
                    });
                }
            });
        }
    }

    /**
     * Public with a View argument so a layout click can call it; onBackPressed passes null. It
     * undoes the expanded state: re-enables sliding, collapses the panel, shows the swipe view
     * again and clears the tablet shadow.
     */
    public void returnToLogin(View view) {
        mSlidingUpPanelLayout.setSlidingEnabled(true);
        mSlidingUpPanelLayout.collapsePanel();
        Fragment loginFragment = getFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        if (loginFragment != null && loginFragment instanceof LoginFragment) {
            ((LoginFragment) loginFragment).setSwipeViewVisibility(true);
        }
        if (getResources().getBoolean(R.bool.prefer_dual_pane)) {
            setBackgroundShadowOnTablet(0f);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sign-up panel; only when the panel is closed or still slidable
        // does it leave the activity.
        if (!mSlidingUpPanelLayout.isSlidingEnabled() && mSlidingUpPanelLayout.isPanelExpanded()) {
            returnToLogin(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Lets a fragment attach panel dragging to its own view, such as the login fragment's swipe
     * area.
     */
    public void addSwipeListenerToView(View swipeView) {
        swipeView.setOnTouchListener(new SwipeListener());
    }

    /**
     * Turns vertical drags on a view into panel movement and decides on release whether the panel
     * opens or closes. Its state, prevY and isScrolled, carries over from one event of a gesture
     * to the next.
     */
    private class SwipeListener implements View.OnTouchListener {
        /**
         * Drags of 50 raw pixels or less from the last applied position are ignored as jitter.
         */
        private final int MIN_SWIPE_DISTANCE = 50;
        private final float MOVE_PERCENT = 0.75f;
        private boolean isDualPane;
        private boolean isScrolled = false;
        /**
         * -1 marks no gesture in progress; ACTION_DOWN sets it to the touch's raw y.
         */
        private float prevY = -1;

        public SwipeListener() {
            isDualPane = getResources().getBoolean(R.bool.prefer_dual_pane);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                prevY = event.getRawY();
                // Returning true on DOWN makes the view keep receiving the MOVE and UP events of
                // this gesture.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (prevY != -1) {
                    // Distance is measured from prevY, which is updated only when the panel moves,
                    // so small moves add up until they pass the threshold.
                    float curDistance = Math.abs(prevY - event.getRawY());
                    if (curDistance > MIN_SWIPE_DISTANCE) {
                        if (!isScrolled) {
                            isScrolled = true;
                        }
                        int[] location = new int[2];
                        mSlidingUpPanelLayout.getLocationOnScreen(location);
                        // currentY is the panel layout's bottom edge on screen.
                        int currentY = location[1] + mSlidingUpPanelLayout.getHeight();
                        // The finger's height above that bottom edge, as a fraction of it, gives
                        // the open fraction. Example: bottom at 1200, finger at 860, so 1 -
                        // 860/1200 ≈ 0.28; prevY also becomes 860 in the same expression.
                        float scrolledPercent = 1 - (prevY = event.getRawY()) / currentY;

                        // Fractions of 0 or 1 and beyond, with the finger at or below the bottom
                        // edge or at or above its top, are not applied; the panel keeps its last
                        // position.
                        if (scrolledPercent > 0f && scrolledPercent < 1f) {
                            mSlidingUpPanelLayout.expandPanel(scrolledPercent);
                            if (isDualPane) {
                                setBackgroundShadowOnTablet(scrolledPercent);
                            }
                        }
                        return true;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isScrolled) {
                    isScrolled = false;
                    float releaseY = event.getRawY();
                    prevY = -1;
                    // Released above 75% of the screen height the panel opens fully, otherwise it
                    // closes. On a 1280 px screen the cut is 960: release at 900 opens, at 1000
                    // closes.
                    if (releaseY < getResources().getDisplayMetrics().heightPixels * MOVE_PERCENT) {
                        mSlidingUpPanelLayout.expandPanel();
                    } else {
                        mSlidingUpPanelLayout.collapsePanel();
                    }
                }
            }
            // Moves under the threshold, UP events and any other action return false.
            return false;
        }
    }

    /**
     * Runs only when DEVELOPER_MODE is set. It replaces the default logback setup with two root
     * appenders, a detailed file log and a short logcat log.
     */
    private void initLogger() {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();

        // setup FileAppender
        PatternLayoutEncoder encoder1 = new PatternLayoutEncoder();
        encoder1.setContext(lc);
        encoder1.setPattern("%date{ISO8601} [%thread] %-5level %logger{36}[%L:%M] - %msg%n");
        // Each encoder is started before its appender is started, so the appender begins with a
        // working encoder.
        encoder1.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setContext(lc);
        // The file is placed in the public Downloads directory under a fixed name.
        fileAppender.setFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "gps_trace_orange_log.txt");
        fileAppender.setEncoder(encoder1);

        fileAppender.start();

        // setup LogcatAppender
        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setContext(lc);
        encoder2.setPattern("[%thread] %msg%n");
        encoder2.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(encoder2);
        logcatAppender.start();


        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        root.addAppender(fileAppender);
        root.addAppender(logcatAppender);
    }

}
