/*
 * Part upload callback; a failure also passes the PartUploadHelper involved, so the handler knows
 * which part failed.
 */
package com.syvanex.smash.models.interfaces.part;

import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.helpers.PartUploadHelper;

public interface OnPartUploadedResponseReceived {
    void onSuccess();
    void onFailed(TransferErrorException error, PartUploadHelper helper);
}
