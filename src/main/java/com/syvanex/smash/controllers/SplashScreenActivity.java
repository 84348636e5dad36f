package com.syvanex.smash.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanex.smash.R;
import com.syvanex.smash.SmashApp;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;
import com.syvanex.smash.models.interfaces.OnUserCredentialInit;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import javax.inject.Inject;

/**
 * Splash screen that waits one second, initializes config and credentials, then opens MainActivity
 * or recovers from an authentication error.
 */
public class SplashScreenActivity extends AppCompatActivity {
    private static final String TAG = SplashScreenActivity.class.getName();

    @Inject
    CredentialManager credentialManager;

    @Inject
    Config config;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection below runs synchronously in onCreate, so the fields are set long before this
        // delayed call reads them; onDestroy removes it if the user leaves first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initApp();
            }
        }, 1000);
        // Must run in onCreate; initApp and handleError dereference config and credentialManager.
        SmashApp.getComponent().inject(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    public void initApp() {
        config.initApp(new OnUserCredentialInit() {
            @Override
            public void onSuccess(boolean shouldLogUser) {
                startMainActivity(shouldLogUser);
            }

            @Override
            public void onFailed(AuthenticationException e) {
                handleError(e);
            }
        });
    }

    private void startMainActivity(boolean shouldLogUser) {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        intent.putExtra("shouldLogUser", shouldLogUser);
        startActivity(intent);
        finish();
    }

    /**
     * Callbacks may arrive off the main thread, so dialogs and navigation are posted to the UI
     * thread.
     */
    private void handleError(AuthenticationException e) {
        runOnUiThread(() -> {
            CrashLogReportUtils.logException(e);
            // Skips dialogs once the activity is closing, since showing one then would leak the
            // window.
            if (!isFinishing()) {
                // A timeout, or a discovery that could not be reached, retries the whole
                // initialization when the user dismisses the dialog, so the dialog reappears on
                // each failed attempt; the fallback below needs the services discovery gives.
                if (e.getType() == AuthenticationException.Type.TimeOut || e.getType() == AuthenticationException.Type.DiscoveryError) {
                    new AlertDialog.Builder(SplashScreenActivity.this)
                            .setTitle(getString(R.string.error_title))
                            .setMessage(getString(R.string.error_need_internet_access_description))
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    initApp();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else if (e.getType() == AuthenticationException.Type.CanNotRefreshToken && credentialManager.getUser().getType() == UserAuthentication.Provider.EmailPassword) {
                    new AlertDialog.Builder(SplashScreenActivity.this)
                            .setTitle(getString(R.string.error_title))
                            .setMessage(e.getLocalizedMessage(getApplicationContext()))
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    fallback(false);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                else {
                    // Other errors fall back silently and offer login if the previous user used
                    // e-mail.
                    fallback(true);
                }
            }
        });
    }

    // Falls back to an anonymous session; offers login afterwards if the previous user signed in by e-mail.
    final void fallback(boolean loginAvailable) {
        final UserAuthentication user = credentialManager.getUser();
        // True only for e-mail/password users; a null type counts as not premium.
        boolean wasPremiumUser = user.getType() != null && user.getType() == UserAuthentication.Provider.EmailPassword;
        credentialManager.loginAnonymously(new OnAuthResponseReceived() {
            @Override
            public void onSuccess() {
                startMainActivity(wasPremiumUser && loginAvailable);
            }

            @Override
            public void onFailed(AuthenticationException e) {
                // A failed anonymous login shows the retry dialog whatever its cause, so it waits
                // for the user instead of falling back again at once.
                CrashLogReportUtils.logException(e);
                handleError(new AuthenticationException(AuthenticationException.Type.TimeOut));
            }
        });
    }
}
