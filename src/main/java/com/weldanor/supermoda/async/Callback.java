package com.weldanor.supermoda.async;

import com.weldanor.supermoda.SupermodaError;

/**
 * Interface to do the synchronization between threads.
 */
public interface Callback<E> {

    /**
     * Called with the result when the operation succeeds.
     */
    void success(E result);

    /**
     * Called instead of success when the operation fails.
     */
    void failure(SupermodaError error);

}
