/*
 * Transfer request callback; success hands back the SMTransfer and failure a
 * TransferErrorException.
 */
package com.syvanex.smash.models.interfaces.transfer;

import com.syvanex.smash.models.data.SMTransfer;
import com.syvanex.smash.models.enums.errors.TransferErrorException;

public interface OnTransferResponseReceived {
    void onSuccess(SMTransfer transfer);
    void onFailed(TransferErrorException e);
}
