/*
 * Network status callback with connected, offline and time-out signals, none taking arguments.
 */
package com.syvanex.smash.models.interfaces;

public interface OnNetworkStatus {
    void isConnected();
    void isOffline();
    void timeOut();
}
