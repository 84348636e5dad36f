/*
 * Progress callback that receives a count of bytes written.
 */
package com.syvanex.smash.models.interfaces;

public interface ProgressListener {
    void update(long bytesWritten);
}
