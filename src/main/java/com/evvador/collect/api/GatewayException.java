/*
 * Unchecked, so post can throw it without callers having to declare it.
 */
package com.evvador.collect.api;

/**
 * 网关请求异常(非受检：有的调用方捕获，有的不捕获)
 */
public class GatewayException extends RuntimeException {

    public GatewayException(String message) {
        super(message);
    }
}
