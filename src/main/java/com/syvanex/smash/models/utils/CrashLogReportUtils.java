/*
 * Sends text breadcrumbs to both Crashlytics and logcat, and records exceptions to Crashlytics
 * unless their type is an expected outcome. logException() tells the caller whether the exception
 * was recorded.
 */
package com.syvanex.smash.models.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.enums.errors.TransferErrorException;

import java.util.LinkedList;

public class CrashLogReportUtils {

    private static final String TAG = CrashLogReportUtils.class.getSimpleName();

    /**
     * Each message goes to both the Crashlytics log and the debug log under the class's simple
     * name.
     */
    public static void log(String logData) {
        FirebaseCrashlytics.getInstance().log(logData);
        Log.d(TAG, logData);
    }

    /**
     * Returns true exactly when recordException was called, so callers can tell expected errors
     * from ones that were reported.
     */
    public static boolean logException(Exception exception) {
        boolean isLoggable = false;
        if (exception instanceof TransferErrorException) {
            TransferErrorException transferErrorException = (TransferErrorException) exception;
            TransferErrorException.ErrorType errorType = transferErrorException.getType();

            // These transfer error types are expected, such as a cancelled transfer, and are
            // neither recorded nor reported as loggable.
            LinkedList<TransferErrorException.ErrorType> valid = new LinkedList<>();
            valid.add(TransferErrorException.ErrorType.CancelledTransfer);
            valid.add(TransferErrorException.ErrorType.invalidSubscription);
            valid.add(TransferErrorException.ErrorType.CallCancel);

            isLoggable = !valid.contains(errorType);

            if (isLoggable)
                FirebaseCrashlytics.getInstance().recordException(transferErrorException);
        } else if (exception instanceof AuthenticationException) {
            AuthenticationException authenticationException = (AuthenticationException) exception;
            AuthenticationException.Type errorType = authenticationException.getType();

            // Login failures such as a wrong password or an unknown email are treated as expected
            // and are not recorded.
            LinkedList<AuthenticationException.Type> valid = new LinkedList<>();
            valid.add(AuthenticationException.Type.EmailNotFound);
            valid.add(AuthenticationException.Type.CanNotRefreshToken);
            valid.add(AuthenticationException.Type.WrongPassword);
            valid.add(AuthenticationException.Type.TimeOut);

            isLoggable = !valid.contains(errorType);
            if (isLoggable)
                FirebaseCrashlytics.getInstance().recordException(authenticationException);
        } else {
            // Any exception of another class is always recorded.
            isLoggable = true;
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        return isLoggable;
    }
}
