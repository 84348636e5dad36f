/*
 * Plan lookup callback; on success it reports whether the user is premium.
 */
package com.syvanex.smash.models.interfaces;

import com.syvanex.smash.models.enums.errors.AuthenticationException;

public interface OnPlanResponseReceived {
    void onSuccess(boolean isPremium);
    void onFailed(AuthenticationException e);
}
