package com.syvanex.smash.models.utils;

import android.content.Context;
import android.content.Intent;

public class ShareUtil {

    /**
     * Opens the system chooser to send the link as plain text.
     */
    public static void url(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
