/*
 * Holds the volume, result text and audio path sent to the page. Gson reads the fields directly,
 * so their names, volum included, are the JSON keys, and fields never set are left out.
 */
package com.iflytek.plugin.speech;

/**
 * 听写回调给页面的数据，由 JsonUtil 转为 JSON。
 */
public class ResponseData {

    private Integer volum;
    private String result;
    private String audioPath;

    public void setVolum(Integer volum) {
        this.volum = volum;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }
}
