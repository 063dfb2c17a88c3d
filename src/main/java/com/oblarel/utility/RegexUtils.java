/*
 * Tests for a non-empty text fully matching the platform's email pattern.
 */
package com.oblarel.utility;

import android.text.TextUtils;
import android.util.Patterns;

public class RegexUtils {

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
