/*
 * Stand-in for the API-gateway SDK's callback, which cannot be had: how a gateway request reports
 * its progress and its answer.
 */
package com.iflytek.fsp.shield.android.sdk.http;

public interface ApiCallback<T> {

    void onDownloadProgress(ApiProgress apiProgress);

    void onHttpDone();

    void onSuccess(T localResponse, T remoteResponse);

    void onFailed(T remoteResponse);

    void onException(Exception e);
}
