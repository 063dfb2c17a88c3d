/*
 * Caches a channel id string in the "bt_channel" store behind a lazily created singleton, and
 * wipes that store when the installed version code differs from the one it is given.
 */
package com.oblarel.sharepreferences;

import com.oblarel.CrashApplication;
import com.oblarel.utility.PackageUtils;

public class ChannelPreference extends PreferencesWriter {
    public static ChannelPreference instance;

    public static ChannelPreference getInstance() {
        if (instance == null) {
            synchronized (ChannelPreference.class) {
                if (instance == null) {
                    instance = new ChannelPreference();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getPreferenceName() {
        return "bt_channel";
    }

    @Override
    protected void onVersionChanged(final int aVersionCode) {
        // Example: given 5 while 6 is installed, clearAll drops key_channel_id and 6 is saved, so
        // a later call given 6 leaves the store alone.
        int version = PackageUtils.getVersionCode(CrashApplication.getContext());

        // 如果进行了版本覆盖安装或者清除数据，都需要重新获取channel
        if (version != aVersionCode) {
            clearAll();
            saveVersion(version);
        }
    }

    public void setChannel(final String channel) {
        writeString("key_channel_id", channel);
    }

    public String getChannel() {
        // Null is the default, including right after a version change has cleared the store.
        return readString("key_channel_id", null);
    }
}
