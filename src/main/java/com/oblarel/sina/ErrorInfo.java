/*
 * Turns a JSON error body into an ErrorInfo holding the error text, error code and request path,
 * and formats those three fields back into one readable line.
 */
package com.oblarel.sina;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类是错误信息在客户端 SDK 中的抽象表示。
 * 
 */
public class ErrorInfo {

    /** 错误描述信息 */
    public String error;

    /** 错误代码 */
    public String errorCode;

    /** 请求地址 */
    public String request;

    /**
     * 返回一个 ErrorInfo 对象。
     * 
     * @param json json 格式的错误字符串
     * @return Error 对象，字符串为空时返回 null
     */
    public static ErrorInfo parse(String json) {
        // Null or empty input yields null rather than an object, so callers must check for null
        // before reading fields.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        ErrorInfo errorMessage = new ErrorInfo();
        // optString gives an empty string for a missing key; if the text is not valid JSON, the
        // exception is only printed and an object with all three fields still null is returned.
        try {
            JSONObject object = new JSONObject(json);
            errorMessage.error = object.optString("error");
            errorMessage.errorCode = object.optString("error_code");
            errorMessage.request = object.optString("request");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorMessage;
    }

    /**
     * Null fields print as the text null, e.g. after a parse failure the result is "error: null,
     * error_code: null, request: null".
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("error: ").append(error);
        buffer.append(", error_code: ").append(errorCode);
        buffer.append(", request: ").append(request);

        return buffer.toString();
    }
}
