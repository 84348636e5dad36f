/*
 * Service discovery callback; a failure carries a DiscoveryError rather than an exception.
 */
package com.syvanex.smash.models.interfaces;

import com.syvanex.smash.models.enums.errors.DiscoveryError;

public interface OnServiceFetched {
    void onSuccess();
    void onFailed(DiscoveryError e);
}
