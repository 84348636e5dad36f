/*
 * Picks the storage-read permissions that fit the device's Android version, checks whether all of
 * them are granted, and asks for them from an Activity when any is missing. Both checking and
 * requesting go through permissions(), so they always use the same set.
 */
package com.syvanex.smash;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvanex.smash.controllers.MainActivity;

public class PermissionHelper {

    public static String[] storage_permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    /**
     * API 33 and above gets the three per-media read permissions; older versions get
     * READ_EXTERNAL_STORAGE alone.
     */
    public static String[] permissions() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return storage_permissions_33;
        } else {
            return storage_permissions;
        }
    }

    /**
     * Returns true only if every permission in the current set is granted. For example, on API 33
     * with images and video granted but audio denied, the result is false.
     */
    public static boolean isReadStoragePermissionGranted(Context context) {
         boolean granted = true ;
         for( String permission: permissions() ) {
             if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                 granted = false;
             }
         }
        return granted;
    }


    public static void requestReadStoragePermission(Activity activity) {
           if (  !isReadStoragePermissionGranted(activity) ) {
                // The system delivers the user's answer to the activity's
                // onRequestPermissionsResult with FILES_REQUEST_CODE, which reopens the picker.
                ActivityCompat.requestPermissions(   activity,  permissions(), MainActivity.FILES_REQUEST_CODE);
           }
        }

}
