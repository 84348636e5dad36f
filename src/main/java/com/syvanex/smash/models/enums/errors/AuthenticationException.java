/*
 * Describes a failed login or account step as an exception that carries a single typed reason.
 * Each reason has a numeric code, and a static map turns a code back into its reason. Unknown
 * codes fall back to Unknown instead of null. getLocalizedMessage turns the reason into
 * user-facing text taken from the app's string resources.
 */
package com.syvanex.smash.models.enums.errors;

import android.content.Context;

import com.syvanex.smash.R;

import java.util.HashMap;

public class AuthenticationException extends Exception {

    private Type type;

    public Type getType() {
        return type;
    }

    public AuthenticationException(Type type) {
        this.type = type;
    }

    public enum Type {
        EmailNotFound(404), WrongPassword(403), AnonymousAccountNotCreated(30),
        PauseThreadError(50), TimeOut(80), ParsingResponse(90), CanNotRefreshToken(401),
        CannotRetrieveTeams(100), CannotCheckPlanValidity(1001), DiscoveryError(1003),
        Unknown(1000);

        private int code;

        private static HashMap<Integer, Type> map = new HashMap<Integer, Type>();

        /**
         * Any code with no constant resolves to Unknown, e.g. 999 gives Unknown rather than null.
         */
        public static Type valueOf(int code) {
            Type type = map.get(code);
            return type == null ? Unknown : type;
        }

        private Type(int code) {
            this.code = code;
        }

        static {
            for (Type type : Type.values()) {
                map.put(type.code, type);
            }
        }

        public int getValue() {
            return code;
        }

        /**
         * Prints as "Type " plus the constant name, e.g. "Type WrongPassword".
         */
        @Override
        public String toString() {
            return "Type " + name();
        }
    }

    /**
     * Only EmailNotFound, WrongPassword, TimeOut and CanNotRefreshToken get their own text; every
     * other type, including Unknown, shows the generic login-failed string.
     */
    public String getLocalizedMessage(Context context) {
        switch (type) {
            case EmailNotFound:
                return context.getResources().getString(R.string.invalid_username_error);
            case WrongPassword:
                return context.getResources().getString(R.string.invalid_password_error);
            case TimeOut:
                return context.getResources().getString(R.string.error_need_internet_access_description);
            case CanNotRefreshToken:
                return context.getString(R.string.token_expired_need_login);
            default:
                return context.getResources().getString(R.string.login_failed);
        }
    }

    /**
     * Delegates to the type, so the exception prints the same "Type ..." text as its reason.
     */
    public String toString() {
        return type.toString();
    }
}
