package com.oblarel.statistic;

/**
 * Reports a share to the statistics server: record kind, event code, the shared object and the
 * target network code (e.g. "201" WeChat moments, "202" WeChat friends, "101" Weibo).
 */
public class ShareStatisitc {

    public static void record(String recordId, String type, String obj, String target) {
        new Statistic().addRecord(Long.parseLong(recordId), type, obj, target).send();
    }

    public static void report(String recordId, String type, String obj, String target) {
        record(recordId, type, obj, target);
    }

    public static void reportShare(String recordId, String type, String obj, String target) {
        record(recordId, type, obj, target);
    }

    public static void sendShareStatistic(String recordId, String type, String obj, String target) {
        record(recordId, type, obj, target);
    }

    public static void send(String recordId, String type, String obj, String target) {
        record(recordId, type, obj, target);
    }
}
