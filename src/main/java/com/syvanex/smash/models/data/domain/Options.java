/*
 * Wraps transfer options; getTransfer returns null when none were set.
 */
package com.syvanex.smash.models.data.domain;

public class Options {

    private Transfer transfer;

    public Transfer getTransfer() {
        return transfer;
    }
}
