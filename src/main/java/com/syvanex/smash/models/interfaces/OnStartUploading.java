/*
 * A single callback invoked when an upload starts; it takes no arguments.
 */
package com.syvanex.smash.models.interfaces;

public interface OnStartUploading {
    void onStart();
}
