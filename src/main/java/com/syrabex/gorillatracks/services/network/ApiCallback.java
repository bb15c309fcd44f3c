package com.syrabex.gorillatracks.services.network;

/**
 * Result of a call queued through NetworkProvider.enqueueCall, delivered on the main thread.
 */
public interface ApiCallback<T> {

    void onSuccess(T response);

    void onFailure(ApiError error);
}
