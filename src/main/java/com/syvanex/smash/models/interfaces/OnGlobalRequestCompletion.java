/*
 * Success-or-failure callback whose failure may carry any Exception type.
 */
package com.syvanex.smash.models.interfaces;

public interface OnGlobalRequestCompletion {
    void onSuccess();
    void onFailed(Exception e);
}
