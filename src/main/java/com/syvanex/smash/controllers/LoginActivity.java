/*
 * Signs the user in with an email and password. The sign-in button is enabled only while the email
 * passes TextFormatterUtils.isValidEmail and the password is non-empty. A login shows a
 * LoadingDialogFragment and calls credentialManager.loginWithEmailPassword; on success it then
 * calls config.initApp. Only when both succeed does the dialog play its success state and the
 * screen finish 500 ms later. A failure at either step dismisses the dialog and shows the error in
 * an alert. The managers are injected by the SmashApp component and the views are bound by
 * ButterKnife, both in onCreate, before any click handler can run.
 */
package com.syvanex.smash.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.google.android.material.textfield.TextInputEditText;
import com.syvanex.smash.R;
import com.syvanex.smash.SmashApp;
import com.syvanex.smash.controllers.fragments.LoadingDialogFragment;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;
import com.syvanex.smash.models.interfaces.OnCompleteListener;
import com.syvanex.smash.models.interfaces.OnUserCredentialInit;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;
import com.syvanex.smash.models.managers.ServicesManager;
import com.syvanex.smash.models.utils.TextFormatterUtils;

import javax.inject.Inject;

/**
 * Screen to log the user in with email and password through {@link CredentialManager}.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Used as the tag for the debug log written when the keyboard's Done action triggers login.
     */
    private static final String TAG = LoginActivity.class.getName();

    /**
     * These fields are package-visible so LoginActivity_MembersInjector can assign them. They stay
     * null until the inject call in onCreate.
     */
    @Inject CredentialManager credentialManager;
    @Inject ServicesManager servicesManager;
    @Inject DomainManager domainManager;
    @Inject Config config;

    @BindView(R.id.txt_emailAdress) EditText emailAdressEditText;
    @BindView(R.id.txt_password) TextInputEditText passwordEditText;
    @BindView(R.id.btn_login) Button signInButton;
    @BindView(R.id.btn_cancel_login) Button cancelButton;

    @BindView(R.id.loading_login) ProgressBar progressBar;

    /**
     * Set when a login request starts and cleared in the success or failure callbacks. While it is
     * true, further taps or Done presses do nothing, so only one request runs at a time.
     */
    boolean isLoading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, because binding looks up views in this
        // content and throws if a required id is missing.
        setContentView(R.layout.activity_login);

        SmashApp.getComponent().inject(this);

        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_login)
    public void login() {
        hideKeyBoard();

        // login can also be reached from the keyboard's Done action, which does not check whether
        // the button is enabled. This flag is what prevents a second request.
        if (!isLoading) {
            isLoading = true;

            // Set the up loading fragment for user feed back
            LoadingDialogFragment fragment = new LoadingDialogFragment();
            // getFragmentTransaction first removes any fragment already tagged "dialog", so only
            // one loading dialog is shown at a time.
            fragment.show(getFragmentTransaction(), "dialog");

            // The field texts are read once, here. Edits made while the request is pending do not
            // change it.
            credentialManager.loginWithEmailPassword(
                    emailAdressEditText.getText().toString(), passwordEditText.getText().toString(), LoginActivity.this,
                    new OnAuthResponseReceived() {
                        @Override
                        public void onSuccess() {
                            // Authentication alone does not close the screen: initApp must also
                            // succeed. Its failure goes through the same failedSignin path as an
                            // authentication failure.
                            config.initApp(new OnUserCredentialInit() {
                                @Override
                                public void onSuccess(boolean connected) {
                                    isLoading = false;
                                    // Close the login screen shortly after the success animation
                                    runOnUiThread(() -> fragment.showSuccess(new OnCompleteListener() {
                                        @Override
                                        public void onComplete() {
                                            // finish is posted 500 ms after showSuccess reports
                                            // completion, so the success state stays visible
                                            // before the screen closes.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            }, 500);
                                        }
                                    }));
                                }

                                @Override
                                public void onFailed(AuthenticationException error) {
                                    failedSignin(error);
                                }
                            });
                        }

                        @Override
                        public void onFailed(AuthenticationException error) {
                            failedSignin(error);
                        }

                        // Shared by both failure paths. It clears isLoading so the user can retry,
                        // removes the loading dialog and shows the error message.
                        void failedSignin(AuthenticationException err) {
                            isLoading = false;
                            fragment.dismiss();
                            promptError(err);
                        }
                    });
        }

    }

    @OnClick(R.id.btn_cancel_login)
    public void closeActivity() {
        finish();
    }

    /**
     * Uses the password field's window token. Any NullPointerException from the call is caught and
     * ignored, so login goes on even if the keyboard cannot be hidden.
     */
    public void hideKeyBoard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        } catch ( NullPointerException ignored ) {

        }
    }

    /**
     * Checks the new email text together with the current password. For example, a valid email
     * with an empty password gives a disabled button at half opacity; typing one password
     * character enables it at full opacity.
     */
    @OnTextChanged(value = R.id.txt_emailAdress, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void emailChanged(CharSequence userEmail) {
        if (isEmailValid(userEmail)
                && isPasswordValid(passwordEditText.getText().toString())) {
            signInButton.setAlpha(1f);
            signInButton.setEnabled(true);
        } else {
            signInButton.setAlpha(.5f);
            signInButton.setEnabled(false);
        }
    }

    /**
     * Mirror of emailChanged: the new password text is checked together with the current email.
     */
    @OnTextChanged(value = R.id.txt_password, callback = OnTextChanged.Callback.TEXT_CHANGED)
    public void passwordChanged(CharSequence pwd) {
        if (isEmailValid(emailAdressEditText.getText().toString())
                && isPasswordValid(pwd)) {
            signInButton.setAlpha(1f);
            signInButton.setEnabled(true);
        } else {
            signInButton.setAlpha(.5f);
            signInButton.setEnabled(false);
        }
    }

    /**
     * Only IME_ACTION_DONE starts a login; other editor actions are ignored here.
     */
    @OnEditorAction(R.id.txt_password)
    public void passwordActionCalled(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Log.d(TAG, "call log in from done keyboard");
            login();
        }
    }

    /**
     * Attaches listeners that repeat the checks of emailChanged, passwordChanged and
     * passwordActionCalled. Its editor listener returns true only for Done, leaving other actions
     * to the default handling.
     */
    public void initListeners() {

        emailAdressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isEmailValid(s)
                        && isPasswordValid(passwordEditText.getText().toString())) {
                    signInButton.setAlpha(1f);
                    signInButton.setEnabled(true);
                } else {
                    signInButton.setAlpha(.5f);
                    signInButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isEmailValid(emailAdressEditText.getText().toString())
                        && isPasswordValid(s)) {
                    signInButton.setAlpha(1f);
                    signInButton.setEnabled(true);
                } else {
                    signInButton.setAlpha(.5f);
                    signInButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    Log.d(TAG, "call log in from done keyboard");
                    login();

                    return true;
                }
                return false;
            }
        });
    }

    private boolean isEmailValid(CharSequence email) {
        return TextFormatterUtils.isValidEmail(email);
    }

    private boolean isPasswordValid(CharSequence password) {
        // The only password rule is a non-empty value, so "a" passes and "" fails. The argument
        // must not be null.
        return password.length() > 0;
    }

    /** Prompt User if there was an error trying to login them in */
    public void promptError(AuthenticationException authError) {
        // Posted to the main thread because failure callbacks may arrive from elsewhere. The OK
        // button has a null listener, so it only dismisses the alert.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(authError.getLocalizedMessage(getApplicationContext()))
                .setNegativeButton(android.R.string.ok, null)
                .show());
    }

    /**
     * Generate FragmentTransaction with the BackTask and removing any existing tags if any
     *
     * @return {@link FragmentTransaction}
     */
    private FragmentTransaction getFragmentTransaction() {
        final FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        Fragment previous = getSupportFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            fragmentTransaction.remove(previous);
        }
        // With the transaction on the back stack, pressing back pops the loading dialog.
        fragmentTransaction.addToBackStack(null);

        return fragmentTransaction;
    }


}
