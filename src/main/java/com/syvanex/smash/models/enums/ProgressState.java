/*
 * Lists the states an upload can be in, including paused and waiting for internet.
 */
package com.syvanex.smash.models.enums;

public enum ProgressState {Preparing, Uploading, Paused, LockingTransfer, WaitingForInternet, Ended}
