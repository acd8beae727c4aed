package com.dalrinex.util;

/**
 * A generic callback which indicates the success or failure of an asynchronous
 * call.
 */
public interface ResultCallback {

    /**
     * Indicates that the operation completed successfully.
     */
    public void onComplete();

    /**
     * Indicates that there's an error in the operation.
     *
     * @param error describes the failure
     */
    public void onError(String error);

}
