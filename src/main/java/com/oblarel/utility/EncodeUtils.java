package com.oblarel.utility;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL, Base64 and MD5 encodings used for requests and upload keys.
 */
public class EncodeUtils {

    /**
     * URL-encodes text as UTF-8.
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * True when text holds characters that may not appear as they are in an HTTP header, that is
     * anything outside printable ASCII.
     */
    public static boolean needsEncode(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                return true;
            }
        }
        return false;
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * MD5 of text as 32 lower-case hex digits.
     */
    public static String hash(String text) {
        return Utility.md5(text);
    }
}
