/*
 * Receives the outcome of an OkHttp call: either the Response it produced or the IOException that
 * ended it.
 */
package com.evvador.collect.listener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * @ClassName: IBFNetRequestListener
 * @Description: 网络请求监听
 */
public interface IBFNetRequestListener {
    void onResponse(Call call, Response body);

    void onFailure(Call call, IOException e);
}
