/*
 * Stand-in for the API-gateway SDK's response, which cannot be had: an HTTP status and its body.
 */
package com.iflytek.fsp.shield.android.sdk.http;

public class ApiResponse {

    private final int mStatusCode;
    private final byte[] mBody;

    public ApiResponse(int statusCode, byte[] body) {
        mStatusCode = statusCode;
        mBody = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public byte[] getBody() {
        return mBody;
    }
}
