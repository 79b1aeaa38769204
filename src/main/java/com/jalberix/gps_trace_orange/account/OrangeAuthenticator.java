package com.jalberix.gps_trace_orange.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalberix.gps_trace_orange.ui.LoginActivity;

/**
 * Authenticator for the app's account type (R.string.orange_account_type). An account keeps only
 * the user name and the password; LoginActivity stores them after a successful login. There are
 * no auth tokens and no features, and credentials are entered on the login screen.
 */
public class OrangeAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public OrangeAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Adding an account, for example from the system's account settings, opens the login screen;
     * a successful login there stores the account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        return getLoginIntentBundle(response);
    }

    /**
     * With a password in the options it is compared with the stored one. Without one the login
     * screen is opened to enter it.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
            String password = options.getString(AccountManager.KEY_PASSWORD);
            String storedPassword = AccountManager.get(mContext).getPassword(account);
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                    password != null && password.equals(storedPassword));
            return result;
        }
        return getLoginIntentBundle(response);
    }

    /**
     * New credentials are entered on the login screen, which rewrites the stored password after a
     * successful login.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        return getLoginIntentBundle(response);
    }

    /**
     * The account has no properties to edit.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * The account has no auth tokens; the app logs in with the name and password.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // no auth tokens
        return null;
    }

    /**
     * The account has no features, so only a request for none is met.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    /**
     * The result holds the intent that opens the login screen, with the request's response as the
     * account manager's convention has it.
     */
    private Bundle getLoginIntentBundle(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
