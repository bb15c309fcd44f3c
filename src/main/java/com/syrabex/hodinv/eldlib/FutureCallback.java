/*
 * A callback that receives either a result of type T or a Throwable.
 */
package com.syrabex.hodinv.eldlib;

public interface FutureCallback<T> {
    void onResult(T result);

    void onError(Throwable t);
}
