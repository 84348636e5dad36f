/*
 * User init callback; Config.initApp passes its success boolean on to its own listener unchanged.
 */
package com.syvanex.smash.models.interfaces;

import com.syvanex.smash.models.enums.errors.AuthenticationException;

public interface OnUserCredentialInit {
    void onSuccess(boolean tokenExpired);
    void onFailed(AuthenticationException e);
}
