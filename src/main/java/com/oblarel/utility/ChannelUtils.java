/*
 * Resolves the app's channel id. A non-empty value from ChannelPreference is returned as is.
 * Otherwise the installed APK is opened as a zip, and the first entry whose name starts with
 * META-INF/btchannel is taken. The text after its last underscore becomes the channel and is
 * handed to ChannelPreference before returning. If no entry matches, a fixed fallback chosen by
 * Logger.isDebug() is used.
 */
package com.oblarel.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.oblarel.sharepreferences.ChannelPreference;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 获取程序渠道的工具类 
 */
public class ChannelUtils {

    /**
     * 获取应用程序渠道号
     *
     * @param context
     *            上下文
     */
    public static String getChannel(Context context) {
        ChannelPreference channelPreference = ChannelPreference.getInstance();
        String channel = channelPreference.getChannel();
        if (channel == null || TextUtils.isEmpty(channel)) {
            // The APK scan runs only when the preference yields null or empty. Its result,
            // fallback included, goes to setChannel so that later calls can take the preference
            // path.
            channel = readChannelFromApk(context);
            channelPreference.setChannel(channel);
        }
        if (Logger.isDebug()) {
            Logger.debug("TAG", "初始化，渠道为：" + channel);
        }
        return channel;
    }

    /**
     * 获取apk中META-INF下的channel
     */
    private static String readChannelFromApk(Context context) {
        String channel = null;
        // 从apk包中获取
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        ZipFile zipfile = null;
        try {
            // appinfo.sourceDir is the path of the installed APK. An IOException while opening or
            // reading it leaves channel null, so the fallback below applies.
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName().toString();
                // 获取指定前缀的zipEntry//META-INF/btchannel_channelid
                if (entryName.startsWith("META-INF/btchannel")) {
                    channel = entryName;
                    // 取其一个就可以返回了。
                    break;
                }
            }
        } catch (IOException e) {
            Log.e("ChannelUtil", e.toString());
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    Log.e("ChannelUtil", e.toString());
                }
            }
        }

        // 上面获得的是类似META-INF/btchannel_1234的数据，这里取1234
        try {
            String separator = "_";
            if (!TextUtils.isEmpty(channel)) {
                // Example: in META-INF/btchannel_1234 the last underscore is at index 18, giving
                // 1234. A name with no underscore gives lastIndexOf -1, so the whole entry name is
                // kept.
                channel = channel.substring(channel.lastIndexOf(separator) + 1);
            }
        } catch (Exception e) {
            Log.e("ChannelUtil", e.toString());
        }
        if (TextUtils.isEmpty(channel)) {
            // 没有获取到值时使用默认渠道号
            if (Logger.isDebug()) {
                channel = "9999";
            } else {
                channel = "0";
            }
        }
        return channel;
    }
}
