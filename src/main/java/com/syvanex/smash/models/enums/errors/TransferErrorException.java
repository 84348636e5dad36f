/*
 * Wraps a failed transfer in an exception that carries one ErrorType. ErrorType holds HTTP
 * statuses and internal codes, and valueOf maps a raw code back to a type through a static map.
 * getMessage exposes the numeric code, and getLocalizedMessage picks user-facing text from string
 * resources.
 */
package com.syvanex.smash.models.enums.errors;

import android.content.Context;

import com.syvanex.smash.R;

import java.util.HashMap;

public class TransferErrorException extends Exception {

    private ErrorType type;

    public enum ErrorType {
        ServerError(500), BodyError(400), Unauthorized(401), invalidSubscription(403),
        TimeOutErrorWithRetry(81), TimeOutError(80), StreamError(70), SSLError(60), PauseThreadError(50), MaximumRetryReached(40),
        FileNotFound(30), CallCancel(21), CancelledTransfer(20), Unknown(1000);

        private static HashMap<Integer, ErrorType> map = new HashMap<Integer, ErrorType>();
        private int code;

        /**
         * Any status from 500 to 599 becomes ServerError before the map is consulted, e.g. 503
         * gives ServerError. Other codes with no constant fall back to Unknown, e.g. 404 gives
         * Unknown.
         */
        public static ErrorType valueOf(int code) {
            if (code >= 500 && code < 600)
                return ServerError;
            else {
                ErrorType errorType = map.get(code);
                return errorType == null ? Unknown : errorType;
            }
        }

        private ErrorType(int code) {
            this.code = code;
        }

        static {
            for (ErrorType errorType : ErrorType.values()) {
                map.put(errorType.code, errorType);
            }
        }

        public int getValue() {
            return code;
        }
    }

    public TransferErrorException(ErrorType type) {
        this.type = type;
    }

    /**
     * Reads the enclosing enum's private code directly, e.g. Unauthorized yields
     * "TransferErrorException code 401".
     */
    @Override
    public String getMessage() {
        return "TransferErrorException code " + type.code;
    }

    /**
     * Only five types get dedicated text. TimeOutErrorWithRetry, StreamError, SSLError and the
     * remaining types all show the unknown-error string.
     */
    public String getLocalizedMessage(Context context) {
        switch (type) {
            case TimeOutError:
                return context.getString(R.string.timeout_offline_description);
            case invalidSubscription:
                return context.getString(R.string.error_subscription_expired_contact_admin);
            case ServerError:
                return context.getString(R.string.server_side_internal_error);
            case FileNotFound:
                return context.getString(R.string.file_not_found_description);
            case Unauthorized:
                return context.getString(R.string.token_expired_need_login);
            default:
                return context.getString(R.string.unknown_error_description);
        }
    }


    public ErrorType getType() {
        return type;
    }
}
