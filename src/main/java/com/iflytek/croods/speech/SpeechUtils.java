/*
 * Joins the top candidate word of each segment of a dictation result JSON into one string.
 */
package com.iflytek.croods.speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpeechUtils {

    /**
     * 听写结果解析：依次取 ws 中每个词的第一个候选(cw[0].w)拼接。
     * 例如 {"ws":[{"cw":[{"w":"今天"}]},{"cw":[{"w":"。"}]}]} 得到 "今天。"。
     */
    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            // Parsing stops at the first malformed part and keeps what was joined before it: if
            // the second word in the example lacked cw, the result would be 今天.
            JSONObject joResult = new JSONObject(new JSONTokener(json));
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // Only the first candidate is used; an empty cw array throws here and ends the
                // parse.
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (JSONException e) {
            // 不完整的结果只返回已解析的部分
        }
        return ret.toString();
    }
}
