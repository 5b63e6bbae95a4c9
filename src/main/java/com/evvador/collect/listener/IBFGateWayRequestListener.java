package com.evvador.collect.listener;

import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;

public interface IBFGateWayRequestListener {

    /**
     * 网关请求成功
     *
     * @param localResponse
     * @param remoteResponse
     */
    void onSuccess(ApiResponse localResponse, ApiResponse remoteResponse);

    /**
     * 网关请求失败
     *
     * @param remoteResponse
     */
    void onFailed(ApiResponse remoteResponse);

    /**
     * 网关请求过程中出现异常
     *
     * @param e
     */
    void onException(Exception e);
}
