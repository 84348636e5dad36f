/*
 * Success-or-failure callback for auth steps; a failure carries an AuthenticationException.
 */
package com.syvanex.smash.models.interfaces;

import com.syvanex.smash.models.enums.errors.AuthenticationException;

public interface OnAuthResponseReceived {
    void onSuccess();
    void onFailed(AuthenticationException e);
}
