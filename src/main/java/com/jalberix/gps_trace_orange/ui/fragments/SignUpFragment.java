/*
 * Runs the sign-up screen. It sets up four input fields, a sign-up and a cancel button, and a
 * locale-specific licence page. A tap on sign-up checks the network, then validates the fields in
 * a fixed order, then builds the request parameters with a generated hash and sends a registration
 * GET. The JSON "code" in the reply decides the message shown. On success the entered credentials
 * are copied into a LoginFragment and the activity returns to login. Field text survives
 * recreation because onSaveInstanceState stores it in the arguments bundle and restoreCredentials
 * reads it back.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonParser;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.LoginActivity;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseFragment;
import com.jalberix.gps_trace_orange.ui.views.ClearableEditText;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class SignUpFragment extends BaseFragment {

    /**
     * Registration endpoint; register() passes it to RemoteHttpClient.get together with the
     * parameter map.
     */
    private static final String REGISTER_URL = "https://extapi.tracking.example/ajax.html?api=orange/account";
    /**
     * Shared by every generateHash call, both for the random offset inside the day and for the
     * filler digits; it is static because generateHash is static.
     */
    private static Random random = new Random();

    private Button signUpBtn;

    private ClearableEditText userView;
    private ClearableEditText emailView;
    private ClearableEditText passwView;
    private ClearableEditText repeatPasswView;

    /**
     * Inner EditTexts of the ClearableEditText wrappers; validation, the request parameters and
     * state saving read their text, while errors are shown through the wrapper views.
     */
    private EditText mUserEditText;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mRepeatPasswEditText;


    // ================================================== SignUpFragment Life Cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        initViews(rootView);

        // Must run after initViews, because the posted runnables dereference the EditText fields
        // that initViews assigns.
        restoreCredentials();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Text goes into getArguments() rather than outState because restoreCredentials reads only
        // from the arguments; the keys "user", "email", "password" and "rpassword" must match
        // those used there.
        super.onSaveInstanceState(outState);

        // save arguments for configuration changes
        getArguments().putString("user", mUserEditText.getText().toString());
        getArguments().putString("email", mEmailEditText.getText().toString());
        getArguments().putString("password", mPasswordEditText.getText().toString());
        getArguments().putString("rpassword", mRepeatPasswEditText.getText().toString());
    }

    // ================================================== SignUpFragment Private

    private void initViews(View rootView){
        //---------------------------User Name----------
        userView = (ClearableEditText) rootView.findViewById(R.id.userView);
        // Every wrapper holds its EditText under the same id R.id.text, so the lookup is made
        // inside the wrapper, not on rootView, to get the right field.
        mUserEditText = (EditText) userView.findViewById(R.id.text);

        mUserEditText.setHint(getResources().getString(R.string.user));
        mUserEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mUserEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mUserEditText.setTextColor(getResources().getColor(R.color.light_black));
        userView.getCustomHint().setText(getResources().getString(R.string.user));

        //-----------------------Email------------------
        emailView = (ClearableEditText) rootView.findViewById(R.id.emailView);
        mEmailEditText = (EditText) emailView.findViewById(R.id.text);

        mEmailEditText.setHint(getResources().getString(R.string.email));
        mEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEmailEditText.setTextColor(getResources().getColor(R.color.light_black));
        emailView.getCustomHint().setText(getResources().getString(R.string.email));

        //---------------------------Password-------------
        passwView = (ClearableEditText) rootView.findViewById(R.id.passwView);
        mPasswordEditText = (EditText) passwView.findViewById(R.id.text);

        mPasswordEditText.setHint(getResources().getString(R.string.password));
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mPasswordEditText.setTextColor(getResources().getColor(R.color.light_black));
        passwView.getCustomHint().setText(getResources().getString(R.string.password));

        //-------------------------Repeat Password------------------
        repeatPasswView = (ClearableEditText) rootView.findViewById(R.id.repeatPasswView);
        mRepeatPasswEditText = (EditText) repeatPasswView.findViewById(R.id.text);

        mRepeatPasswEditText.setHint(getResources().getString(R.string.repeat_password));
        mRepeatPasswEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Only the last field uses IME_ACTION_DONE; the other three use NEXT to move the keyboard
        // to the following field.
        mRepeatPasswEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mRepeatPasswEditText.setTextColor(getResources().getColor(R.color.light_black));
        repeatPasswView.getCustomHint().setText(getResources().getString(R.string.repeat_password));

        //-------------------------Buttons------------------
        signUpBtn = (Button) rootView.findViewById(R.id.sign_up);

        Button cancelBtn = (Button) rootView.findViewById(R.id.cancel);
        cancelBtn.setText(getResources().getString(R.string.cancel).toUpperCase());

        signUpBtn.setText(getResources().getString(R.string.sign_up).toUpperCase());
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is cast to LoginActivity, so this fragment only works inside that
                // activity; without a network validation is skipped and only the no-connection
                // error is shown.
                if (getActivity() != null && ((LoginActivity) getActivity()).isNetworkAvailable()) {
                    if (passClientSideValidation()) {

                            // The same "imei" plus milliseconds string is both sent as the imei
                            // parameter and passed to generateHash below.
                            String imei = "imei" + System.currentTimeMillis();

                            //send to server.
                            Map<String, String> nameValuePairs = new TreeMap<String, String>();
                            nameValuePairs.put("type", "gpstag");
                            nameValuePairs.put("action", "register_no_unit");
                            nameValuePairs.put("imei", imei);
                            nameValuePairs.put("do_not_send_email", "0");
                            nameValuePairs.put("lang", Locale.getDefault().getLanguage());

                            nameValuePairs.put("name", mUserEditText.getText().toString());
                            nameValuePairs.put("email", mEmailEditText.getText().toString());
                            nameValuePairs.put("passw", mPasswordEditText.getText().toString());
                            nameValuePairs.put("hash", generateHash(imei));

                        register(nameValuePairs);
                    }
                } else {
                    //show error
                    UIUtils.showError(getActivity(), getResources().getString(R.string.no_connection));
                }
            }
        });


        showLicence(rootView);
    }

    /**
     * Builds a digit string from the current UTC day and the character sum of uid. For example,
     * t=100000 gives today_time=86400. A sum of 500 makes time 86900, and a random offset below
     * 85899 keeps time before the next midnight. The value is written in octal, and a random digit
     * from 1 to 9 is put before each octal digit and one after the last. So octal "17" could
     * become "51378", giving 2n+1 characters for n octal digits.
     */
    public static String generateHash(String uid) {
        long t = System.currentTimeMillis() / 1000L;
        // Rounds the epoch seconds down to a multiple of 86400, the start of the current UTC day.
        long today_time = t - t % 86400L;

        long time = today_time;
        for (int i = 0; i < uid.length(); i++)
            time += uid.charAt(i);

        // The room left before the next day boundary, minus one, so adding a random fraction of it
        // keeps time inside today's range.
        long max_rand = today_time + 86400L - time - 1L;
        time += (int) (random.nextDouble() * max_rand);

        String octalTime = String.format("%o", time);

        StringBuilder hash = new StringBuilder();
        // (int)(nextDouble()*9) is 0 to 8, so each filler digit is 1 to 9 and never 0.
        hash.append(String.valueOf((int) (random.nextDouble() * 9) + 1));
        for (int i = 0; i < octalTime.length(); i++) {
            hash.append(octalTime.charAt(i));
            hash.append((int) (random.nextDouble() * 9) + 1);
        }

        return String.valueOf(hash);
    }

    private void register(Map<String, String> params) {

        // The dialog is hidden in both onSuccess and onFailure, so every finished request removes
        // it.
        UIUtils.showProgressDialog(getActivity(), getResources().getString(R.string.please_wait));

        RemoteHttpClient.getInstance().get(REGISTER_URL, params, new ResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                super.onSuccess(response);

                // The response handler may run off the main thread, so dialog and view work is
                // moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideProgressDialog(getActivity());

                        try {
                            JsonParser jsonParser = new JsonParser();

                            // If the reply is not a JSON object or has no "code", only the
                            // progress dialog is hidden and no message appears.
                            if (response != null && jsonParser.parse(response).isJsonObject() && jsonParser.parse(response).getAsJsonObject().has("code")) {
                                final int code = jsonParser.parse(response).getAsJsonObject().get("code").getAsInt();
                                // 0 means registered, 3 means invalid input and 107 means the user
                                // exists; any other code is shown as an unknown error with the
                                // number appended.
                                switch (code) {
                                    case 0:
                                        // Fills the login fields before returnToLogin, while the
                                        // LoginFragment can still be found by its tag.
                                        setCredentialsToLogin(mUserEditText.getText().toString(), mPasswordEditText.getText().toString());
                                        ((LoginActivity) getActivity()).returnToLogin(null);
                                        UIUtils.showMessage(getActivity(), getResources().getString(R.string.registration_successful));//success
                                        break;
                                    case 3:
                                        UIUtils.showMessage(getActivity(), getResources().getString(R.string.invalid_input));
                                        break;
                                    case 107:
                                        UIUtils.showMessage(getActivity(), getResources().getString(R.string.user_exists));
                                        break;
                                    default:
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.unknown_error) + " " + code);
                                        break;

                                }
                            }

                        } catch (Exception e) {
                            // Catches malformed JSON or a non-integer "code" and shows a generic
                            // error.
                            UIUtils.showError(getActivity(), getResources().getString(R.string.unknown_error));
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final int errorCode, Throwable throwableError) {
                super.onFailure(errorCode, throwableError);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideProgressDialog(getActivity());

                        // The numeric errorCode from the HTTP client is appended to the message.
                        UIUtils.showError(getActivity(), getResources().getString(R.string.unknown_error) + " " + errorCode);
                    }
                });
            }
        });
    }

    /**
     * show different licences on different locales
     *
     * @param rootView root view of the fragment
     */
    private void showLicence(View rootView) {
        WebView licenceView = (WebView) rootView.findViewById(R.id.web_view);
        licenceView.setVerticalScrollBarEnabled(true);
        String licencePath = "file:///android_asset/licenses.html";
        // Only a "ru" default language picks the Russian asset; every other language gets the
        // default page.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
            licencePath = "file:///android_asset/licenses-ru.html";
        }
        // Tells the WebView to decode the asset as UTF-8, needed for the Russian text.
        licenceView.getSettings().setDefaultTextEncodingName("utf-8");
        licenceView.loadUrl(licencePath);
    }

    /**
     * A helper method to restore sign up fields values from arguments
     */
    private void restoreCredentials() {
        // For a fragment created without arguments, nothing is restored and the fields stay empty.
        if (getArguments() != null) {
            // Each setText is queued on its view, so it runs after onCreateView has returned
            // rather than during inflation.
            mUserEditText.post(new Runnable() {

                @Override
                public void run() {
                    mUserEditText.setText(getArguments().getString("user"));
                }
            });
            mEmailEditText.post(new Runnable() {

                @Override
                public void run() {
                    mEmailEditText.setText(getArguments().getString("email"));
                }
            });
            mPasswordEditText.post(new Runnable() {

                @Override
                public void run() {
                    mPasswordEditText.setText(getArguments().getString("password"));
                }
            });
            mRepeatPasswEditText.post(new Runnable() {

                @Override
                public void run() {
                    mRepeatPasswEditText.setText(getArguments().getString("rpassword"));
                }
            });
        }
    }

    /**
     * checks input data validity
     *
     * @return true if input data is valid
     */
    private boolean passClientSideValidation() {
        // The checks run in order and stop at the first failure. Only that field's error view is
        // shown and focused, so for example an empty user hides any email problem.
        boolean isValid = false;

        if (TextUtils.isEmpty(mUserEditText.getText().toString())) {
            userView.getErrorView().setVisibility(View.VISIBLE);
            userView.getErrorView().setText(R.string.user_cannot_be_empty);
            userView.getErrorView().requestFocus();
        } else if (!TextUtils.isEmpty(mUserEditText.getText().toString()) && mUserEditText.length() < 4) {
            userView.getErrorView().setVisibility(View.VISIBLE);
            userView.getErrorView().setText(R.string.user_name_should_be_4);
            userView.getErrorView().requestFocus();
        } else if (TextUtils.isEmpty(mEmailEditText.getText().toString())) {
            emailView.getErrorView().setVisibility(View.VISIBLE);
            emailView.getErrorView().setText(R.string.email_cannot_be_empty);
            emailView.getErrorView().requestFocus();
        } else if (!isValidEmail(mEmailEditText.getText().toString())) {
            emailView.getErrorView().setVisibility(View.VISIBLE);
            emailView.getErrorView().setText(R.string.email_is_not_valid);
            emailView.getErrorView().requestFocus();
        } else if (TextUtils.isEmpty(mPasswordEditText.getText().toString())) {
            passwView.getErrorView().setVisibility(View.VISIBLE);
            passwView.getErrorView().setText(R.string.password_cannot_be_empty);
            passwView.getErrorView().requestFocus();
        } else if (TextUtils.isEmpty(mRepeatPasswEditText.getText().toString())) {
            repeatPasswView.getErrorView().setVisibility(View.VISIBLE);
            repeatPasswView.getErrorView().setText(R.string.repeat_password_cannot_be_empty);
            repeatPasswView.getErrorView().requestFocus();
        } else if (!mRepeatPasswEditText.getText().toString().equals(mPasswordEditText.getText().toString())) {
            repeatPasswView.getErrorView().setVisibility(View.VISIBLE);
            repeatPasswView.getErrorView().setText(R.string.repeat_password_not_the_same);
            repeatPasswView.getErrorView().requestFocus();
        } else isValid = true;

        return isValid;
    }

    /**
     * Checks if includes string is a valid email address
     *
     * @param email the input string to be checked
     * @return true if email is valid
     */
    private boolean isValidEmail(String email) {
        // Uses the platform EMAIL_ADDRESS pattern on the whole string, so trailing spaces fail.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Tries to set current user credentials to login text fields<br/>
     * if Login Fragment is not in the backstack this operation has no effect
     * and login can be performed manually later
     *
     * @param login user login
     * @param password user password
     */
    public void setCredentialsToLogin(String login, String password) {
        // The LoginFragment is looked up by its class name used as tag; if it is not there the
        // call does nothing.
        Fragment fragment = ((LoginActivity) getActivity()).getFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        if (fragment != null && fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).setCredentials(login, password);
        }
    }

}
