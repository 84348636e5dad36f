/*
 * Promotion record with checks on language, status and target. Status and target are compared
 * after lowercasing, and each check throws a NullPointerException if its field is null.
 */
package com.syvanex.smash.models.data;

import android.content.Context;

import com.syvanex.smash.R;

public class Promotion {

    private String id;
    private String language;
    private String status;
    private String target;

    public String getId() {
        return id;
    }

    public boolean isUserLanguage(Context context) {
        // Matches exactly, case included, against the language_code string resource of the given
        // context.
        return language.equals(context.getString(R.string.language_code));
    }

    public boolean isEnable() {
        return status.toLowerCase().equals("enabled");
    }

    public boolean isExternal() {
        return target.toLowerCase().equals("external");
    }
}
