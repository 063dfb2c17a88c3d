package com.oblarel.statistic;

/**
 * Reports a share to the statistics server: record kind, event code, the shared object and the
 * target network code (e.g. "201" WeChat moments, "202" WeChat friends, "101" Weibo).
 */
public class ShareStatisitc {

    public static void record(String kind, String code, String obj, String target) {
        new Statistic().addRecord(System.currentTimeMillis(), kind, code, obj).addEvent(target).send();
    }
}
