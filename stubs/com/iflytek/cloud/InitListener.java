/*
 * Stand-in for the speech SDK's init listener, which cannot be had.
 */
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
