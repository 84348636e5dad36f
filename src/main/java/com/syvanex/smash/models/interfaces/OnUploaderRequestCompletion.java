/*
 * Uploader request callback; a failure carries a TransferErrorException describing the error.
 */
package com.syvanex.smash.models.interfaces;

import com.syvanex.smash.models.enums.errors.TransferErrorException;

public interface OnUploaderRequestCompletion {
    void onSuccess();
    void onFailed(TransferErrorException e);
}
