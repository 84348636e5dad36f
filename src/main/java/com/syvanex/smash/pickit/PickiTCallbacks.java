package com.syvanex.smash.pickit;

/**
 * Answers of PickiT.getPath, in this order: started, progress of a copy, complete.
 */
public interface PickiTCallbacks {
    void PickiTonStartListener();

    void PickiTonProgressUpdate(int progress);

    void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String reason);
}
