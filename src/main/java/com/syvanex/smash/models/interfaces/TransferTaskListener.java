/*
 * Transfer task callback for success or a TransferErrorException failure, plus ProgressState
 * changes reported through onStateChanged.
 */
package com.syvanex.smash.models.interfaces;

import com.syvanex.smash.models.enums.ProgressState;
import com.syvanex.smash.models.enums.errors.TransferErrorException;

public interface TransferTaskListener {
    void onSuccess();
    void onFailed(TransferErrorException error);
    void onStateChanged(ProgressState progressState);
}
