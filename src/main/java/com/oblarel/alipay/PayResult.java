/*
 * Splits the Alipay client's answer on ";" and keeps the text inside the braces of the
 * resultStatus, result and memo parts; callers read the status through getResultStatus. Empty or
 * null input leaves all three fields null.
 */
package com.oblarel.alipay;

import android.text.TextUtils;

/**
 * The answer of the Alipay client, e.g. "resultStatus={9000};memo={...};result={...}".
 * Status "9000" means paid, "8000" still being processed; anything else means not paid.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // resultStatus is tested before result because "resultStatus={...}" also starts with
        // "result" and would otherwise be stored as the result.
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            }
        }
    }

    /**
     * Takes the text between "key={" and the last "}", so "memo={ok}" gives "ok"; without the
     * prefix or a closing brace after it, the answer is "".
     */
    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        int end = part.lastIndexOf('}');
        if (!part.startsWith(prefix) || end < prefix.length()) {
            return "";
        }
        return part.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
