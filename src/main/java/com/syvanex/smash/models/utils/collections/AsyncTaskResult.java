package com.syvanex.smash.models.utils.collections;

import com.syvanex.smash.models.enums.errors.TransferErrorException;

/**
 * Result of a background task: either a value or the error that stopped it.
 */
public class AsyncTaskResult<T> {
    private T result;
    private TransferErrorException error;

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(TransferErrorException error) {
        this.error = error;
    }

    public TransferErrorException getError() {
        return error;
    }
}
