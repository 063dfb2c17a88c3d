/*
 * Decides whether a video has a local file or URL to play, and picks the play URL, preferring
 * named transcoded copies over the video's own URL.
 */
package com.oblarel.video;

import android.text.TextUtils;

import com.oblarel.net.bean.TransferVideoInfo;
import com.oblarel.net.bean.VideoInfo;

import java.util.HashMap;

public class VideoUtils {

    public static boolean hasPlayableSource(VideoInfo video) {
        return video != null && (hasLocalVideo(video) || !TextUtils.isEmpty(video.url));
    }

    /**
     * Callers must pass a non-null video; hasPlayableSource checks for null before calling this.
     */
    public static boolean hasLocalVideo(VideoInfo video) {
        return !TextUtils.isEmpty(video.videoPath);
    }

    /**
     * Looks up transfers by name, so a later entry replaces an earlier one with the same name.
     * 1080p wins over 720p and other names are ignored. An empty or missing transcoded URL falls
     * back to video.url, and a null video gives null.
     */
    public static String getPlayUrl(VideoInfo video) {
        String url = null;
        if (video != null) {
            if (video.transfers != null && video.transfers.size() > 0) {
                HashMap<String, TransferVideoInfo> transferVideoInfos = new HashMap<String, TransferVideoInfo>();
                for (TransferVideoInfo transferVideoInfo : video.transfers) {
                    transferVideoInfos.put(transferVideoInfo.name, transferVideoInfo);
                }
                if (transferVideoInfos.containsKey("1080p")) {
                    url = transferVideoInfos.get("1080p").url;
                } else if (transferVideoInfos.containsKey("720p")) {
                    url = transferVideoInfos.get("720p").url;
                }
            }
            if (TextUtils.isEmpty(url)) {
                url = video.url;
            }
        }
        return url;
    }
}
