/*
 * Static helpers over one private SharedPreferences file named smash_pref. getPrivateShared opens
 * that file, and the other methods each read or write one key in a prefs object the caller passes
 * in. The stored values are the last shared URL, the user token as a JSON string, a transfer
 * counter and a never-rate flag. Writes use apply, so they reach disk asynchronously, though later
 * reads on the same object already see them.
 */
package com.syvanex.smash.models.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class SharedStorage {
    private static final String SHARED_PREF_NAME = "smash_pref";
    private static final String USER_TOKEN = "user_token";
    private static final String LAST_SMASH_SHARED = "last_smash_url";
    private static final String REGION_NAME = "region_name";
    private static final String NUMBER_OF_TRANSFER = "number_transfer";
    private static final String ASK_USER_RATE = "ask_user_rate";
    private static final String USER_ASK_NEVER_RATE = "user_ask_never_rate";

    /*
    Methods
     */

    public static String getLastSmashURL(SharedPreferences prefs) {
        // Returns null when no URL has been saved.
        return prefs.getString(LAST_SMASH_SHARED, null);
    }

    public static UserAuthentication getUserToken(SharedPreferences prefs) {
        // With no stored token, fromJson receives null and returns null, so callers get null
        // rather than an empty object.
        String token = prefs.getString(USER_TOKEN, null);
        return new Gson().fromJson(token, UserAuthentication.class);
    }

    public static void setLastSmashURL(SharedPreferences prefs, String url) {
        prefs.edit().putString(LAST_SMASH_SHARED, url).apply();
    }

    /**
     * Expects the JSON form of a UserAuthentication, since getUserToken parses this string back
     * with Gson.
     */
    public static void saveUserToken(SharedPreferences prefs, String userToken) {
        prefs.edit().putString(USER_TOKEN, userToken).apply();
    }

    /**
     * Starts from the default of 0 when the key is absent, so the first call stores 1.
     */
    public static void incrementNumberOfTransfer(SharedPreferences prefs) {
        int currentPref = getNumberOfTransfer(prefs);
        currentPref += 1;
        prefs.edit().putInt(NUMBER_OF_TRANSFER, currentPref).apply();
    }

    public static int getNumberOfTransfer(SharedPreferences prefs) {
        return prefs.getInt(NUMBER_OF_TRANSFER, 0);
    }

    public static void setUserIsNoRate(SharedPreferences prefs) {
        prefs.edit().putBoolean(USER_ASK_NEVER_RATE, true).apply();
    }

    public static boolean isUserNoRate(SharedPreferences prefs) {
        // Defaults to false until setUserIsNoRate has run.
        return prefs.getBoolean(USER_ASK_NEVER_RATE, false);
    }

    public static SharedPreferences getPrivateShared(Context c) {
        return c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }
}
