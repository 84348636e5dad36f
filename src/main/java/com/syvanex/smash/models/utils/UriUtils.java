/*
 * Checks picked URIs before upload: one method rejects Google Drive URIs, and the other rejects
 * any whose MIME-derived extension contains an excluded string.
 */
package com.syvanex.smash.models.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.syvanex.smash.pickit.PickiT;

import java.util.ArrayList;
import java.util.Iterator;

public class UriUtils {


    /**
     * Each entry is matched with contains() against the extension that MimeTypeMap gives for the
     * URI's type.
     */
    private static String[] excludeMimeType = {"application/vnd.google-apps"};

    /**
     * Stops at the first Google Drive URI; an empty list counts as supported.
     */
    public static boolean isProviderSupported(ArrayList<Uri> uris) {

        boolean supported = true;
        Iterator<Uri> iterator = uris.iterator();
        while (iterator.hasNext() && supported) {
            Uri uri = iterator.next();
            if (PickiT.isGoogleDrive(uri)) {
                supported = false;
            }
        }

        return supported;

    }

    /**
     * Returns false at the first excluded URI; an empty list returns true.
     */
    public static boolean isFileFormatSupported(Context context, ArrayList<Uri> uris) {

        for (Uri uri :
                uris) {
            ContentResolver cR = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = mime.getExtensionFromMimeType(cR.getType(uri));
            for (String excluded : excludeMimeType) {
                // the extension is unknown when the MIME type is missing or unmapped
                if (extension != null && extension.contains(excluded)) {
                    return false;
                }
            }
        }

        // all uri set are fine
        return true;

    }
}
