package com.oblarel.utility;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    /**
     * 拼接 url 参数
     */
    public static String appendParam ( String originalUrl, String key, String value ) {
        // "a.com" + k=v gives "a.com?k=v", "a.com?" gives "a.com?k=v", and "a.com?x=1" gives
        // "a.com?x=1&k=v". Key and value are not encoded.
        StringBuilder url = new StringBuilder ( originalUrl );

        int questionMark = url.indexOf("?");
        if (questionMark == -1) {
            url.append("?");
        } else if ((questionMark == url.length() - 1 || url.toString().endsWith("&")) == false) {
            url.append("&");
        }

        url.append(key).append("=").append(value);
        return url.toString();
    }

    /**
     * replace param value, or append the param if the url does not contain the key
     */
    public static String setParam(String originalUrl, String key, String value){

        String url = originalUrl;
        // An empty url or value returns the url unchanged.
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(value)){
            return url;
        }

        // The key must follow "?" or "&" and be followed by "=". For example, setParam("u?a=1","a","2")
        // gives "u?a=2".
        Matcher matcher = Pattern.compile("(?<=[?&])" + Pattern.quote(key) + "=[^&]*").matcher(url);
        if(matcher.find()){
            url = matcher.replaceAll(Matcher.quoteReplacement(key + "=" + value));
        }else{
            url = appendParam(url, key, value);
        }
        return url;
    }
}
