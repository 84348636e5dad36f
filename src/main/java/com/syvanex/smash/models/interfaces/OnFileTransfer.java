/*
 * Transfer callback for ended, one file uploaded, or failed with a TransferErrorException.
 */
package com.syvanex.smash.models.interfaces;

import com.syvanex.smash.models.enums.errors.TransferErrorException;

public interface OnFileTransfer {
    void OnFileTransferEnded();
    void onFileUploaded();
    void onFailed(TransferErrorException e);
}
