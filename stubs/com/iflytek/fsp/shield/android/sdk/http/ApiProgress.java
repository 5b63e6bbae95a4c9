/*
 * Stand-in for the API-gateway SDK's download progress, which cannot be had; nothing reads it here.
 */
package com.iflytek.fsp.shield.android.sdk.http;

public class ApiProgress {
}
