/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Told how a request goes.
 */
package com.duapps.ad;

public interface AdCallback<T> {
    void onStart();

    void onError(int code, String message);

    void onResult(int status, T result);
}
