/*
 * Builds one statistics line by appending a header and then any number of records and events, then
 * hands the finished string to StatService. The constructor writes "2;version;user id", using
 * "anoy" when the user id is zero or negative. Each addRecord appends ">>>id;type;obj:attachment"
 * and each addEvent appends "@@@name:a,b". Both return this, so calls can be chained before a
 * single send().
 */
package com.oblarel.statistic;

import android.text.TextUtils;

import com.oblarel.CrashApplication;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.utility.Utility;

public class Statistic {

    private StringBuilder builder;

    public Statistic() {
        builder = new StringBuilder();
        String version = Utility.getAppVersionName(CrashApplication.getContext());
        long userId = UserCenter.getInstance(CrashApplication.getContext()).getNetUserId();
        String userIdString;
        if(userId <= 0) {
            userIdString = "anoy";
        }else {
            userIdString = String.valueOf(userId);
        }
        builder.append("2").append(";").append(version).append(";").append(userIdString);
    }

    /**
     * A null obj or attachment is written as the text null, e.g. addRecord(7, "view", "12", null)
     * appends ">>>7;view;12:null".
     */
    public Statistic addRecord(long recordId, String type, String obj, String attachment) {
        builder.append(">>>")
                .append(recordId)
                .append(";")
                .append(type)
                .append(";")
                .append(String.valueOf(obj))
                .append(":")
                .append(String.valueOf(attachment));
        return this;
    }

    public Statistic addEvent(String eventName, String... attachments) {
        builder.append("@@@")
                .append(valueOrDash(eventName));
        // Attachments are joined with commas and no trailing comma, e.g. addEvent("share", "a",
        // "b") gives "@@@share:a,b". With no attachments the colon is left out, and a null element
        // is written as null.
        if (attachments != null && attachments.length > 0) {
            builder.append(":");
            for (int i = 0; i < attachments.length; i++) {
                String attachment = attachments[i];
                builder.append(attachment);
                if (i != attachments.length - 1) {
                    builder.append(",");
                }
            }
        }
        return this;
    }

    public void send() {
        if (!TextUtils.isEmpty(builder)) {
            StatService.getInstance().dot(builder.toString());
        }
    }

    @Override
    public String toString() {
        return builder == null ? super.toString() : builder.toString();
    }

    /**
     * Null or empty event names are written as "-" so the segment is never blank.
     */
    private static String valueOrDash(String content) {
        return TextUtils.isEmpty(content) ? "-" : content;
    }
}
