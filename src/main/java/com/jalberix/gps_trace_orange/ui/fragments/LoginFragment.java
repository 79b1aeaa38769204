/*
 * Login screen whose user and password fields sit in ClearableEditText wrappers, with a circular
 * progress login button and a pulsing swipe hint. On every resume the fields are refilled from the
 * fragment arguments, where onSaveInstanceState writes them, or else from the first account of the
 * app's account type. A click checks that both fields are non-empty, then disables them, starts
 * the spinner and passes the credentials to LoginActivity.login. A timer started in onCreateView
 * pulses the hint until onDetach cancels it.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.LoginActivity;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseFragment;
import com.jalberix.gps_trace_orange.ui.views.ClearableEditText;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

public class LoginFragment extends BaseFragment{

    /**
     * Argument keys for the typed user and password text.
     */
    private static final String USER_KEY = "user_key";
    private static final String PASS_KEY = "pass_key";

    private ClearableEditText userView;
    private ClearableEditText passwView;
    private EditText mUserEditText;
    private EditText mPasswordEditText;
    private CircularProgressButton mLoginButton;
    private Timer mTimer;
    private View mSwipeView;

    public LoginFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes into the arguments rather than outState, so showUserCredentials reads the text
        // back on resume; the fragment must have been given an arguments bundle.
        getArguments().putString(USER_KEY, mUserEditText.getText().toString());
        getArguments().putString(PASS_KEY, mPasswordEditText.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so text in the arguments or the stored account overwrites the
        // fields each time.
        showUserCredentials();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        final Activity activity = getActivity();
        mSwipeView = v.findViewById(R.id.swipe);
        userView = (ClearableEditText) v.findViewById(R.id.userView);
        mUserEditText = (EditText) userView.findViewById(R.id.text);
        mUserEditText.setHint(getResources().getString(R.string.user));
        mUserEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mUserEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        userView.getCustomHint().setText(getResources().getString(R.string.user));

        passwView = (ClearableEditText) v.findViewById(R.id.passwordView);
        mPasswordEditText = (EditText) passwView.findViewById(R.id.text);
        mPasswordEditText.setHint(getResources().getString(R.string.password));
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // DONE on the keyboard triggers login through the editor listener below.
        mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwView.getCustomHint().setText(getResources().getString(R.string.password));

        // The swipe gesture is hooked up only when the host is LoginActivity.
        if (activity != null && activity instanceof LoginActivity) {
            ((LoginActivity) activity).addSwipeListenerToView(mSwipeView);
        }
        // First tick after 5 s, then every 10 s on the timer's own thread; each tick fades the
        // hint to half opacity and back, 200 ms each way.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate( new TimerTask() {
                public void run() {
                    // Ticks after detach find no activity and do nothing.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSwipeView != null && mSwipeView.getVisibility() == View.VISIBLE) {
                                    Animation anim = new AlphaAnimation(1.0f, 0.5f);
                                    anim.setDuration(200);
                                    anim.setRepeatMode(Animation.REVERSE);
                                    anim.setRepeatCount(1);
                                    mSwipeView.startAnimation(anim);
                                }
                            }
                        });
                    }
                }
            }, 5 * 1000, 10 * 1000);

        mLoginButton = (CircularProgressButton) v.findViewById(R.id.login);
        mLoginButton.setText(getResources().getString(R.string.login).toUpperCase());
        mLoginButton.setIndeterminateProgressMode(true);
        mLoginButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user field is checked first, so at most one error is shown per click.
                if (isLoginEmpty()) {
                    userView.getErrorView().setVisibility(View.VISIBLE);
                    userView.getErrorView().setText(R.string.user_cannot_be_empty);
                    userView.getErrorView().requestFocus();
                } else if (isPasswordEmpty()) {
                    passwView.getErrorView().setVisibility(View.VISIBLE);
                    passwView.getErrorView().setText(R.string.password_cannot_be_empty);
                    passwView.getErrorView().requestFocus();
                } else {
                    // Casts the host to LoginActivity, so the fragment is expected to live only
                    // there.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        mLoginButton.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                        mUserEditText.setEnabled(false);
                        mPasswordEditText.setEnabled(false);
                        ((LoginActivity)activity).login(mUserEditText.getText().toString(),
                                mPasswordEditText.getText().toString(), new ResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                // Success re-enables only the fields; the button stays in its
                                // spinning state.
                                super.onSuccess(content);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mUserEditText.setEnabled(true);
                                        mPasswordEditText.setEnabled(true);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int errorCode, Throwable error) {
                                super.onFailure(errorCode, error);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Failure returns the button to idle so the user can
                                        // retry.
                                        mLoginButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                                        mUserEditText.setEnabled(true);
                                        mPasswordEditText.setEnabled(true);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Runs the same validation and login as a button tap.
                    mLoginButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        return v;
    }

    /**
     * Arguments take precedence; if either saved value is missing, both come from the first stored
     * account instead.
     */
    private void showUserCredentials() {
        if (getActivity() != null && isAdded()) {
            String userName = null;
            String userPass = null;
            if (getArguments() != null) {
                userName = getArguments().getString(USER_KEY, null);
                userPass = getArguments().getString(PASS_KEY, null);
            }
            if (userName == null || userPass == null) {
                String accountType = getResources().getString(R.string.orange_account_type);
                AccountManager accountManager = AccountManager.get(getActivity());
                Account accounts[] = accountManager.getAccountsByType(accountType);
                if (accounts != null && accounts.length > 0) {
                    Account account = accounts[0];
                    userName = account.name;
                    userPass = accountManager.getPassword(account);
                }
            }

            // The fields are set only when both values were found, so a half result leaves them as
            // they are.
            if (userName != null && userPass != null) {
                mUserEditText.setText(userName);
                mPasswordEditText.setText(userPass);
            }
        }
    }

    private boolean isLoginEmpty() {
        return TextUtils.isEmpty(mUserEditText.getText().toString());
    }

    private boolean isPasswordEmpty() {
        return TextUtils.isEmpty(mPasswordEditText.getText().toString());
    }

    @Override
    public void onDetach() {
        // Stops the pulse timer so its thread does no more ticks once the fragment is detached.
        super.onDetach(); if (mTimer != null) {mTimer.cancel();}
    }

    public void setSwipeViewVisibility(boolean isVisible) {
        if (mSwipeView != null) {
            // INVISIBLE keeps the hint's space in the layout, and the timer pulses it only while
            // VISIBLE.
            mSwipeView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setCredentials(String login, String password) {
        // Does nothing before onCreateView has run.
        if (mUserEditText != null && mPasswordEditText != null) {
            mUserEditText.setText(login);
            mPasswordEditText.setText(password);
        }
    }
}
