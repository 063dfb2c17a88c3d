/*
 * Maps each BeanFactory.HttpDataTag ordinal to case number 1, 2 or 3, leaving other slots 0; a
 * NoSuchFieldError for a missing constant skips only that entry.
 */
package com.oblarel.net;

class HttpDataTagSwitchMap {
    static final int[] caseNumbers = new int[BeanFactory.HttpDataTag.values().length];

    static {
        try {
            caseNumbers[BeanFactory.HttpDataTag.TEST_TAG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            caseNumbers[BeanFactory.HttpDataTag.DEMO_TAG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            caseNumbers[BeanFactory.HttpDataTag.NET_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
