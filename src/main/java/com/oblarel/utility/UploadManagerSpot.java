package com.oblarel.utility;

import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.net.bean.NetTrip;
import com.qiniu.android.http.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the story being edited, shared by the story screens: the chosen trip, the story items
 * and the draft file. Also uploads the story photos to the storage service.
 */
public class UploadManagerSpot {

    private static UploadManagerSpot instance;

    private NetTrip netTrip;
    private String draftPath;
    private final List<ISpotPreviewItem> task = new ArrayList<ISpotPreviewItem>();

    public static synchronized UploadManagerSpot getInstance() {
        if (instance == null) {
            instance = new UploadManagerSpot();
        }
        return instance;
    }

    public NetTrip getNetTrip() {
        return netTrip;
    }

    public void setNetTrip(NetTrip netTrip) {
        this.netTrip = netTrip;
    }

    /** The trip last created or chosen for the story. */
    public NetTrip getCreatedTrip() {
        return netTrip;
    }

    public String getDraftPath() {
        return draftPath;
    }

    public String getCurrentDraftPath() {
        return draftPath;
    }

    public void setDraftPath(String draftPath) {
        this.draftPath = draftPath;
    }

    /** The items of the story being edited; cleared when the editor closes. */
    public List<ISpotPreviewItem> getTask() {
        return task;
    }

    public List<ISpotPreviewItem> getPreviewItems() {
        return task;
    }

    /** Keeps a copy of the editor's items. */
    public void setPreviewItems(List<ISpotPreviewItem> items) {
        task.clear();
        if (items != null) {
            task.addAll(items);
        }
    }

    /**
     * Uploads the photo at filePath under key with the upload token. Blocks until done, so it
     * must not run on the main thread.
     */
    public ResponseInfo upload(String filePath, String key, String token) {
        return QiNiuUploadManger.getInstance().getUploadManager().syncPut(filePath, key, token, null);
    }
}
