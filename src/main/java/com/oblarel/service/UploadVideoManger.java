/*
 * Uploads trip-track videos to Tencent COS one at a time, then creates or edits each track's
 * waypoint record on the server. Tracks are held in four lists keyed by upload status.
 * scheduleNextTask or uploadNextTrack moves a single track into uploadingTracks, and every
 * asynchronous callback acts on the head of that list. A track whose video still needs uploading
 * goes through uploadVideo, which first fetches a sign if none is cached; its success callback
 * then calls the server through syncListener. A track whose video is already uploaded goes
 * straight to syncTrackToNet. Each state change is saved through CurrentTripCenter and announced
 * by broadcast. When every queue is empty and needsTripSync holds, UploadTrackService is started.
 */
package com.oblarel.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.sharepreferences.VideoPreference;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.Utility;
import com.tencent.cos.COSClient;
import com.tencent.cos.COSClientConfig;
import com.tencent.cos.common.COSEndPoint;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * uploadingTracks never holds more than one track: scheduleNextTask adds to it only when it is
 * empty, and uploadNextTrack clears it first. That is why several methods remove index 0 to drop
 * "the" uploading track.
 */
public class UploadVideoManger
{
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static UploadVideoManger instance = null;
    /**
     * Only the context from the first getInstance call is kept; contexts passed on later calls are
     * ignored.
     */
    private Context context;
    private NetTrackManager netTrackManager;
    private NetIdDBManager netIdDbManager;
    private CurrentTripCenter tripCenter;

    /**
     * The request codes are passed to the NetTrackManager calls and handed back to syncListener,
     * which uses them to tell a create reply from an edit reply; signRequestCode goes with
     * requestVideoSign.
     */
    private final int createRequestCode = 1000;
    private final int updateRequestCode = 1001;
    private final int signRequestCode = 100;

    private final String bucketName = "bttravel";
    /**
     * Prefix of every COS object path, also sent when requesting an upload sign.
     */
    private String cosDirectory = "/btvideo/";

    private COSClientConfig cosConfig;
    private COSClient cosClient;

    private VideoPreference videoPreference;

    /**
     * Read lazily from VideoPreference by isSignMissing and replaced by fetchUploadSign; an empty
     * value forces a sign request before any upload.
     */
    private String uploadSign;

    // 上传状态：0 等待，1 暂停，2 上传中，3 失败，4 完成

    //正在上传的轨迹列表
    private List<Track> uploadingTracks;

    //暂停上传的列表
    private List<Track> pausedTracks;

    //等待上传的列表
    private List<Track> waitingTracks;

    //上传失败的列表
    private List<Track> failedTracks;

    /**
     * Status changes go out as local broadcasts, while the progress, end, count and stop
     * broadcasts use context.sendBroadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the server reply to the create or edit waypoint request. It assumes the reply
     * belongs to the current head of uploadingTracks.
     */
    private HttpTask.EventListener syncListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnBytes(byte[] result, int requestCode, int errorCode) {
        }

        @Override
        public void onReturnValues(String result, int requestCode, int errorCode) {
            // A reply that arrives after the head was removed by pause, delete or clearAllQueues
            // is dropped here, and no count broadcast is sent.
            if (uploadingTracks.isEmpty()) {
                return;
            }
            final Track track = uploadingTracks.get(0);
            if (errorCode == 200) {
                // On create, the returned server id is stored against the local track id with type
                // 1. Later lookups in onSuccess and syncTrackToNet find it and take the edit path
                // instead of creating a second record.
                if (requestCode == createRequestCode) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        long netId = jsonObject.getLong("id");
                        netIdDbManager.insertIdPair(track.id, netId, 1);

                        track.needUpload = false;
                        track.mVideoInfo.videoNeedUpload = false;
                        track.mVideoInfo.uploadStatus = 4;
                        track.mileage_added = jsonObject.optDouble("mileage_added");
                        track.netTrackId = netId;
                        track.mVideoInfo.videoProgress = 100;

                        // Tracks of the current trip are saved; when isTrackOfOtherTrip is true,
                        // the row is deleted from the local trip store instead.
                        if (!isTrackOfOtherTrip(track)) {
                            tripCenter.updateTrack(track);
                        }else {
                            tripCenter.deleteTrack(track);
                        }

                        // The record looked up by editId is a separate object, so the finished
                        // state is copied onto it before updateTripStartTime saves it.
                        Track trackFromDb = tripCenter.getTrackById(track.editId);
                        if (trackFromDb != null) {
                            trackFromDb.netTrackId = netId;
                            trackFromDb.needUpload = false;
                            trackFromDb.mVideoInfo.videoProgress = 100;
                            trackFromDb.mVideoInfo.videoNeedUpload = false;
                            trackFromDb.mVideoInfo.uploadStatus = 4;
                            tripCenter.updateTripStartTime(trackFromDb);
                        }

                        // A create reply reports net id -1 in the end broadcast, while an edit
                        // reply reports the existing netTrackId.
                        sendUploadEndBroadcast(track.id, -1, track.editId, 1, true, "");

                        // uploadNextTrack clears uploadingTracks, which drops this finished head,
                        // before it picks the next track.
                        uploadNextTrack();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == updateRequestCode) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        track.mileage_added = jsonObject.optDouble("mileage_added");

                        track.needUpload = false;
                        track.mVideoInfo.videoNeedUpload = false;
                        track.mVideoInfo.uploadStatus = 4;
                        track.mileage_added = jsonObject.optDouble("mileage_added");
                        track.mVideoInfo.videoProgress = 100;

                        if (!isTrackOfOtherTrip(track)) {
                            tripCenter.updateTrack(track);
                        }else {
                            tripCenter.deleteTrack(track);
                        }

                        sendUploadEndBroadcast(track.id, track.netTrackId, track.editId, 1, true, "");

                        uploadNextTrack();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                track.mVideoInfo.uploadStatus = 3;
                if (!isTrackOfOtherTrip(track)) {
                    tripCenter.updateTrack(track);
                }else {
                    tripCenter.deleteTrack(track);
                }
                sendStatusBroadcast(track.id, track.netTrackId , track.editId, track.mVideoInfo.uploadStatus, track.mVideoInfo.videoProgress);
                uploadingTracks.get(0).mVideoInfo.uploadStatus = 3;
                failedTracks.add(uploadingTracks.remove(0));
                // The queue only moves on if there is other work. For example, failed=[A] with
                // empty waiting and paused lists stops here, so A is not retried at once.
                // failed=[B, A] makes uploadNextTrack take B.
                if (uploadingTracks.isEmpty()) {
                    if (failedTracks.size() > 1 || !pausedTracks.isEmpty()
                            || !waitingTracks.isEmpty()) {
                        uploadNextTrack();
                    }
                }
            }
            // Reached on every path except the early return, including after a JSONException, so
            // listeners can refresh their counts.
            sendUploadCountBroadcast();
        }
    };

    /**
     * Private so that getInstance is the only way to build the manager; the COS client is bound to
     * the COS_TJ endpoint.
     */
    private UploadVideoManger(Context context) {
        uploadingTracks = new Vector<>();
        pausedTracks = new Vector<>();
        waitingTracks = new Vector<>();
        failedTracks = new Vector<>();

        this.context = context;
        netTrackManager = new NetTrackManager(context);
        netIdDbManager = new NetIdDBManager(context);
        tripCenter = CurrentTripCenter.getInstance(this.context);
        broadcastManager = LocalBroadcastManager.getInstance(this.context);

        cosConfig = new COSClientConfig();
        cosConfig.setEndPoint(COSEndPoint.COS_TJ);
        cosClient = new COSClient(context, "YOUR_COS_APP_ID", cosConfig, "breadtravelvideo");

        videoPreference = VideoPreference.getInstance();
    }

    /**
     * Double-checked creation: the lock is taken only while instance is still null.
     */
    public static UploadVideoManger getInstance(Context context) {
        if (instance == null) {
            synchronized (UploadVideoManger.class) {
                if (instance == null) {
                    instance = new UploadVideoManger(context);
                }
            }
        }
        return instance;
    }

    /**
     * Idle means no head track, so callers use this to decide whether to start scheduling or only
     * broadcast.
     */
    public boolean isUploading() {
        return !uploadingTracks.isEmpty();
    }

    /**
     * Files the track under its current status, skipping duplicates found by contains (Track
     * equality). A track recorded as uploading (status 2) that is not active is reset to waiting.
     * Status 4, or any other value, is not queued at all.
     */
    public void addTask(Track track) {
        switch (track.mVideoInfo.uploadStatus) {
        case 0:
            if (!waitingTracks.contains(track)) {
                waitingTracks.add(track);
            }
            break;
        case 1:
            if (!pausedTracks.contains(track)) {
                pausedTracks.add(track);
            }
            break;
        case 2:
            if (!uploadingTracks.contains(track) && !waitingTracks.contains(track)) {
                track.mVideoInfo.uploadStatus = 0;
                waitingTracks.add(track);
            }
            break;
        case 3:
            if (!failedTracks.contains(track)) {
                failedTracks.add(track);
            }
            break;
        }
        // Starting a new upload while one is active would break the single-head rule, so
        // scheduling happens only when idle.
        if (!isUploading()) {
            scheduleNextTask();
        }
    }

    /**
     * 非正在上传过程中，对下一个进行上传，同时更新广播
     */
    public void scheduleNextTask() {
        // Picks waiting before failed before paused. Unlike uploadNextTrack, it does nothing while
        // a head exists and checks that the video file is present before starting.
        if (uploadingTracks.isEmpty()
                && (!waitingTracks.isEmpty() || !failedTracks.isEmpty() || !pausedTracks.isEmpty())) {
            if (!waitingTracks.isEmpty()) {
                //如果等待列表中有任务，为第一个任务
                uploadingTracks.add(waitingTracks.remove(0));
            } else if (!failedTracks.isEmpty()) {
                //如果等待任务列表为空，则为失败任务列表中的任务
                uploadingTracks.add(failedTracks.remove(0));
            } else if (!pausedTracks.isEmpty()) {
                //如果以上列表都为空，则从暂停任务列表中取到任务
                uploadingTracks.add(pausedTracks.remove(0));
            }

            final Track track = uploadingTracks.get(0);
            File videoFile = new File(track.mVideoInfo.videoPath);
            // A missing file fails the track at once. The queue moves on only when online and
            // other work remains; offline, it stops until something calls scheduleNextTask again.
            if (!videoFile.exists()) {
                track.mVideoInfo.uploadStatus = 3;
                failedTracks.add(uploadingTracks.remove(0));
                sendStatusBroadcast(track.id, track.netTrackId , track.editId, track.mVideoInfo.uploadStatus, track.mVideoInfo.videoProgress);
                sendUploadCountBroadcast();
                if (uploadingTracks.isEmpty()) {
                    //当等待队列中无任务，且有多个失败任务时或者暂停的任务不为空或者等待队列不为空，开始下多个任务，否则等待网络连接后再提交
                    if (failedTracks.size() > 1 || !pausedTracks.isEmpty()
                            || !waitingTracks.isEmpty()) {
                        if (Utility.isNetworkConnected(context)) {
                            uploadNextTrack();
                        }
                    }
                }
            } else {
                // The uploading status is set in memory and broadcast, but not saved to the trip
                // store here.
                track.mVideoInfo.uploadStatus = 2;
                sendStatusBroadcast(track.id, track.netTrackId , track.editId, 2, track.mVideoInfo.videoProgress);
                //开始上传任务
                if (track.mVideoInfo.videoNeedUpload) {
                    uploadVideo(track);
                } else {
                    syncTrackToNet(track);
                }
            }
        }
    }

    /**
     * 从暂停或失败任务中重新开始上传
     * @param track
     */
    public void reStartUpload(Track track) {
        //从暂停或者失败队列中删除
        if (track.mVideoInfo.uploadStatus == 1) {
            // Only the list that matches the track's current status is searched; a track with
            // another status is simply appended to waiting below.
            if (pausedTracks.contains(track)) {
                pausedTracks.remove(track);
            }
        } else if (track.mVideoInfo.uploadStatus == 3) {
            if (failedTracks.contains(track)) {
                failedTracks.remove(track);
            }
        }
        //将当前上传轨迹加入到等待上传列表中
        track.mVideoInfo.uploadStatus = 0;
        waitingTracks.add(track);

        // While busy, the track waits. Because waiting has the highest priority, it runs right
        // after the current head finishes.
        if (isUploading()) {
            // 如果已经在上传中，就更新状态
            sendStatusBroadcast(track.id, track.netTrackId , track.editId, track.mVideoInfo.uploadStatus, track.mVideoInfo.videoProgress);
        }else {
            scheduleNextTask();
        }
    }

    /**
     * Expects an active upload: remove(0) on an empty Vector throws. The head goes to the front of
     * pausedTracks, so it is the first paused track picked once waiting and failed are empty.
     */
    public void cancelCurrentUpload() {
        Track track = uploadingTracks.remove(0);
        track.mVideoInfo.uploadStatus = 1;
        pausedTracks.add(0, track);
        sendStatusBroadcast(track.id, track.netTrackId , track.editId, track.mVideoInfo.uploadStatus, track.mVideoInfo.videoProgress);

        // Targets the COS transfer by the requestId stored in uploadVideo.
        cosClient.cancelTask(track.requestId);
    }

    /**
     * Returns the argument, possibly with its mVideoInfo replaced by the queued copy's, or null if
     * the track is in no queue. Matching uses equals, so the queued object can be a different
     * instance.
     */
    public Track prioritizeTask(Track track) {
        if (uploadingTracks.contains(track)) {
            // Removes index 0, which is the matched track because uploadingTracks holds at most
            // one.
            Track t = uploadingTracks.remove(0);
            t.mVideoInfo.uploadStatus = 1;

            // Same video path means the same file, so the argument takes over the in-flight
            // progress and state.
            if (track.mVideoInfo.videoPath.equals(t.mVideoInfo.videoPath)) {
                track.mVideoInfo = t.mVideoInfo;
            }
            pausedTracks.add(0, track);
            sendStatusBroadcast(t.id, t.netTrackId , t.editId, t.mVideoInfo.uploadStatus, t.mVideoInfo.videoProgress);

            cosClient.cancelTask(track.requestId);
            return track;
        }
        if (pausedTracks.contains(track)) {
            Track tmpTrack = pausedTracks.get(pausedTracks.indexOf(track));
            tmpTrack.mVideoInfo.uploadStatus = 1;
            // Keeps whichever copy got further. For example, queued 40 against argument 10 gives
            // the argument the queued info at 40.
            if (tmpTrack.mVideoInfo.videoProgress > track.mVideoInfo.videoProgress) {
                track.mVideoInfo = tmpTrack.mVideoInfo;
            }
            // Remove and re-add puts the argument object at the end of the list in place of the
            // old entry.
            pausedTracks.remove(track);
            pausedTracks.add(track);

            return track;
        }
        if (failedTracks.contains(track)) {
            Track tmpTrack = failedTracks.get(failedTracks.indexOf(track));
            tmpTrack.mVideoInfo.uploadStatus = 3;
            if (tmpTrack.mVideoInfo.videoProgress > track.mVideoInfo.videoProgress) {
                track.mVideoInfo = tmpTrack.mVideoInfo;
            }
            failedTracks.remove(track);
            failedTracks.add(track);

            return track;
        }
        if (waitingTracks.contains(track)) {
            waitingTracks.remove(track);
            waitingTracks.add(track);

            return track;
        }

        return null;
    }

    /**
     * Returns at once when nothing is uploading, so unlike cancelCurrentUpload it can be called at
     * any time.
     */
    public void pauseCurrentUpload() {
        if (uploadingTracks.isEmpty()) {
            return;
        }

        Track track = uploadingTracks.remove(0);

        // A head that already reached 100 with status 4 keeps its completed status and gets no
        // pause broadcast, but is still moved to paused.
        if (track.mVideoInfo.videoProgress == 100
                && track.mVideoInfo.uploadStatus == 4) {
            track.mVideoInfo.uploadStatus = 4;
            pausedTracks.add(0, track);
        } else {
            track.mVideoInfo.uploadStatus = 1;
            pausedTracks.add(0, track);
            sendStatusBroadcast(track.id, track.netTrackId , track.editId, track.mVideoInfo.uploadStatus, track.mVideoInfo.videoProgress);
        }

        cosClient.pauseTask(track.requestId);
    }

    /**
     * Only empties the lists: COS transfers are not stopped and nothing is broadcast. Callbacks
     * that fire later find uploadingTracks empty and return early.
     */
    public void clearAllQueues() {
        uploadingTracks.clear();
        pausedTracks.clear();
        waitingTracks.clear();
        failedTracks.clear();
    }

    /**
     * Acts only on the uploading track; a track in waiting, paused or failed is left in place. The
     * local row is removed by editId.
     */
    public void deleteTrack(Track track) {
        if (uploadingTracks.contains(track)) {
            uploadingTracks.remove(0);
            cosClient.cancelTask(track.requestId);

            tripCenter.deleteTrackByEditId(track.editId);
            sendUploadCountBroadcast();
        }
    }

    /**
     * Advances unconditionally. Clearing first drops whatever head is present without requeueing
     * it, so callers reach this only after the head has finished or been moved.
     */
    public void uploadNextTrack() {
        uploadingTracks.clear();
        if (uploadingTracks.isEmpty()) {
            if (!failedTracks.isEmpty() || !waitingTracks.isEmpty() || !pausedTracks.isEmpty()) {
                if (!waitingTracks.isEmpty()) {
                    uploadingTracks.add(waitingTracks.remove(0));
                } else if (!failedTracks.isEmpty()) {
                    uploadingTracks.add(failedTracks.remove(0));
                } else if (!pausedTracks.isEmpty()) {
                    uploadingTracks.add(pausedTracks.remove(0));
                }

                // Unlike scheduleNextTask, this does not check that the video file exists; a
                // missing file is left to COS to report.
                Track currentUploadingTrack = uploadingTracks.get(0);
                currentUploadingTrack.mVideoInfo.uploadStatus = 2;
                sendStatusBroadcast(currentUploadingTrack.id, currentUploadingTrack.netTrackId , currentUploadingTrack.editId, currentUploadingTrack.mVideoInfo.uploadStatus, currentUploadingTrack.mVideoInfo.videoProgress);
                if (currentUploadingTrack.mVideoInfo.videoNeedUpload) {
                    uploadVideo(currentUploadingTrack);
                } else {
                    syncTrackToNet(currentUploadingTrack);
                }
            }
        }

        // Reached only when no track is left anywhere, so the service starts once the last upload
        // finishes.
        if (uploadingTracks.isEmpty() && waitingTracks.isEmpty() && pausedTracks.isEmpty() && failedTracks.isEmpty() && needsTripSync()) {

            Intent serviceIntent = new Intent(context, UploadTrackService.class);
            context.startService(serviceIntent);
        }
    }

    /**
     * Checks memory first, then falls back to the stored preference; returns true only if both are
     * empty.
     */
    private boolean isSignMissing() {
        if (TextUtils.isEmpty(uploadSign)) {
            uploadSign = videoPreference.getUploadSign();
        }
        return TextUtils.isEmpty(uploadSign);
    }

    private void uploadVideo(final Track track) {

        // Without a sign the upload is deferred; fetchUploadSign calls uploadVideo again only on a
        // successful reply, otherwise the track is marked failed.
        if (isSignMissing()) {
            fetchUploadSign(track);
            return;
        }

        // 上传
        PutObjectRequest putObjectRequest = new PutObjectRequest();
        // The requestId is saved on the track before submission, so pause, cancel and delete can
        // target this transfer. Each retry through uploadVideo builds a new request and replaces
        // it.
        track.requestId = putObjectRequest.getRequestId();

        putObjectRequest.setBucket(bucketName);
        // Retries that rename cosName rebuild this path, so a new object is written rather than
        // the rejected one.
        putObjectRequest.setCosPath(cosDirectory + track.cosName);
        putObjectRequest.setSrcPath(track.mVideoInfo.videoPath); // 设置源路径

        putObjectRequest.setInsertOnly("1"); // 是否覆盖
        putObjectRequest.setSign(uploadSign);
        putObjectRequest.setSliceFlag(true); // 开启分片上传
        putObjectRequest.setSlice_size(1024 * 1024); // 上传分片大小 1M
        putObjectRequest.computeSha();
        putObjectRequest.setSha(putObjectRequest.getComputedSha());

        putObjectRequest.setListener(new IUploadTaskListener() {

            // Example: 3,145,728 of 10,485,760 bytes gives 30. Only changed values below 100 are
            // broadcast and saved; 99 and 100 are left to onSuccess and syncListener.
            @Override
            public void onProgress(COSRequest arg0, long currentSize, long totalSize) {
                // 上传进度显示
                int progress = (int) (100.0 * currentSize / totalSize);
                if (uploadingTracks.isEmpty()) {
                    return;
                }
                final Track uTrack = uploadingTracks.get(0);
                if (progress != uTrack.mVideoInfo.videoProgress && progress < 100) {
                    sendProgressBroadcast(track.id, track.netTrackId , track.editId, progress);
                    uTrack.mVideoInfo.videoProgress = progress;

                    if (!isTrackOfOtherTrip(track)) {
                        tripCenter.updateTrack(uTrack);
                    }else {
                        tripCenter.deleteTrack(uTrack);
                    }
                }
            }

            // Progress is held at 99 and needUpload stays true until the server record is
            // confirmed. If the record call fails, a later retry skips the video upload and only
            // resends the record.
            @Override
            public void onSuccess(COSRequest arg0, COSResult result) {
                // 上传成功
                PutObjectResult putObjectResult = (PutObjectResult)result;

                if (uploadingTracks.isEmpty()) {
                    return;
                }
                final Track t = uploadingTracks.get(0);
                t.mVideoInfo.videoProgress = 99;
                t.mVideoInfo.uploadStatus = 4;
                t.needUpload = true;
                t.mVideoInfo.videoNeedUpload = false;
                t.mVideoInfo.videoId = putObjectResult.m; //服务器端视频Id

                sendStatusBroadcast(t.id, track.netTrackId , track.editId, t.mVideoInfo.uploadStatus, 99);
                
                if (!isTrackOfOtherTrip(track)) {
                    tripCenter.updateTrack(t);
                }else {
                    tripCenter.deleteTrack(t);
                }

                // Drops any copy left in pausedTracks so that a video that finished uploading is
                // not queued again.
                if (pausedTracks.contains(track)) {
                    pausedTracks.remove(track);
                }

                // The id comes from the track, or else from the id-pair table with type 1. -1
                // creates the waypoint, 0 fails the track, and any other value edits the existing
                // record.
                long netId = track.netTrackId;
                if (netId <= 0) {
                    netId = netIdDbManager.getNetId(track.id, 1);
                }

                if (netId == -1) {
                    netTrackManager.addWaypointWithVideo(t, putObjectResult.m, createRequestCode, syncListener, "sync_service"); // 写入服务器
                }
                else if (netId == 0) {
                    t.needUpload = false;
                    t.mVideoInfo.uploadStatus = 3;
                    if (!isTrackOfOtherTrip(track)) {
                        tripCenter.updateTrack(t);
                    }else {
                        tripCenter.deleteTrack(t);
                    }
                    failedTracks.add(uploadingTracks.remove(0));
                    // Uses the same rule as syncListener: move on only if another failed, paused
                    // or waiting track exists.
                    if (uploadingTracks.isEmpty()) {
                        if (failedTracks.size() > 1 || !pausedTracks.isEmpty()
                                || !waitingTracks.isEmpty()) {
                            uploadNextTrack();
                        }
                    }
                    sendStatusBroadcast(track.id, track.netTrackId , track.editId, track.mVideoInfo.uploadStatus, track.mVideoInfo.videoProgress);
                    sendUploadCountBroadcast();
                } else {
                    netTrackManager.editWaypointWithVideo(track, putObjectResult.m, updateRequestCode,
                            syncListener, "sync_service", true);
                }
            }

            // Every retry branch keeps the same head track. Only the give-up branches move it to
            // failedTracks.
            @Override
            public void onFailed(COSRequest arg0, COSResult cosresult) {
                // 上传错误
                if (cosresult.a == -96 || cosresult.a == -59) {
                    //token超时
                    fetchUploadSign(track);
                } else if (cosresult.a == -4018) {
                    // 秒传目录或者文件已经存在
                    track.cosName = Utility.formatFileTimestamp(System.currentTimeMillis())
                            + FileUtil.getFileSuffix(track.mVideoInfo.videoPath);
                    uploadVideo(track);
                    sendStatusBroadcast(track.id, track.netTrackId , track.editId, 2, track.mVideoInfo.videoProgress);

                } else if (cosresult.a == -177)// 秒传文件不一致
                {
                    // 重新命名视频
                    track.cosName = Utility.formatFileTimestamp(System.currentTimeMillis())
                            + FileUtil.getFileSuffix(track.mVideoInfo.videoPath);
                    uploadVideo(track);
                    sendStatusBroadcast(track.id, track.netTrackId , track.editId, 2, track.mVideoInfo.videoProgress);
                } else if (cosresult.a == -20002 || cosresult.a == -20003) {
                    // 这两种错误不再重试
                    // The track is marked failed and, when online, the queue moves on.
                    failSignRequest(track);
                } else if (cosresult.a == -5964) {
                    // 重新命名视频
                    track.cosName = Utility.formatFileTimestamp(System.currentTimeMillis())
                            + FileUtil.getFileSuffix(track.mVideoInfo.videoPath);
                    uploadVideo(track);
                    sendStatusBroadcast(track.id, track.netTrackId , track.editId, 2, track.mVideoInfo.videoProgress);

                } else {
                    // A false result means this callback is stale (the track is no longer the
                    // head, or is already failed), so the queue is not touched.
                    if (!markUploadFailed(track)) {
                        return;
                    }
                    if (Utility.isNetworkConnected(context)) {
                        if (uploadingTracks.isEmpty()) {
                            if (failedTracks.size() > 1 || !pausedTracks.isEmpty()
                                    || !waitingTracks.isEmpty()) {
                                uploadNextTrack();
                            }
                        }
                    } else {
                        // When offline, the queue is not advanced; a global "action_stop"
                        // broadcast is sent instead.
                        Intent stopIntent = new Intent();
                        stopIntent.setAction("action_stop");
                        context.sendBroadcast(stopIntent);
                    }
                }
            }
        });
        cosClient.putObject(putObjectRequest);

    }

    /**
     * Maps upload status 0 to 4 to an action. Any other status leaves the action empty. A progress
     * of 0 is left out of the extras, so receivers need their own default.
     */
    private void sendStatusBroadcast(int id, long netTrackId, int editId, int status, int progress) {
        String action = "";
        switch (status) {
        case 0:
            action = "com.oblarel.trip.videowait";
            break;
        case 1:
            action = "com.oblarel.trip.videopause";
            break;
        case 2:
            action = "com.oblarel.trip.videoupload";
            break;
        case 3:
            action = "com.oblarel.trip.videofail";
            break;
        case 4:
            action = "com.oblarel.trip.videocomplete";
            break;
        }

        Intent intent = new Intent(action);
        if (progress != 0) {
            intent.putExtra("key_progress", progress);
        }

        intent.putExtra("net_id", netTrackId);
        intent.putExtra("id", id);
        intent.putExtra("edit_id", editId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent system-wide through context, unlike status broadcasts, and only from onProgress.
     */
    private void sendProgressBroadcast(int id,long netTrackId, int editId, int value) {
        Intent intent = new Intent();
        intent.setAction("action_upload_progress");
        intent.putExtra("id", id);
        intent.putExtra("value", value);
        intent.putExtra("net_id", netTrackId);
        intent.putExtra("edit_id", editId);
        context.sendBroadcast(intent);
    }

    /**
     * Both success paths in syncListener send type 1 and result true with an empty value.
     */
    private void sendUploadEndBroadcast(int id, long netTrackId, int editId, int type, boolean result, String value) {
        Intent intent = new Intent();
        intent.setAction("action_upload_end");
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("result", result);
        intent.putExtra("net_id", netTrackId);
        intent.putExtra("edit_id", editId);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);
    }

    /**
     * Carries no extras; it only signals that the queue sizes may have changed.
     */
    private void sendUploadCountBroadcast() {
        Intent countIntent = new Intent();
        countIntent.setAction("track_upload_count");
        context.sendBroadcast(countIntent);
    }

    /**
     * Decides whether a track is saved or deleted locally. No current trip returns true, so rows
     * are deleted; no secondary trip returns false. Example: current id 5, secondary id 7 with
     * netId 300, and a track with netTripId 300 returns true.
     */
    private boolean isTrackOfOtherTrip(Track track) {
        Trip currentTrip = tripCenter.getCurrentTrip();
        Trip secondaryTrip = tripCenter.getSecondaryTrip();
        if (currentTrip == null) {
            return true;
        }

        if (secondaryTrip == null) {
            return false;
        }

        return currentTrip.id != secondaryTrip.id && track.netTripId == secondaryTrip.netId;
    }

    /**
     * No current trip returns true; no secondary trip returns false. Otherwise it returns true
     * only when the current trip's stored net id (type 0) is positive and differs from the
     * secondary trip's netId.
     */
    private boolean needsTripSync() {
        Trip secondaryTrip = tripCenter.getSecondaryTrip();
        Trip currentTrip = tripCenter.getCurrentTrip();
        if (currentTrip == null) {
            return true;
        }
        if (secondaryTrip == null) {
            return false;
        }
        long netId = netIdDbManager.getNetId(currentTrip.id, 0);
        if (netId == secondaryTrip.netId || netId <= 0) {
            return false;
        }

        return true;
    }

    /**
     * On status 0, the sign is cached in memory and in the preference, uploading is broadcast
     * again, and uploadVideo runs with the new sign. A non-zero status, a JSONException or a
     * non-200 code falls through to failSignRequest.
     */
    private void fetchUploadSign(final Track track) {
        netTrackManager.requestVideoSign(cosDirectory, new HttpTask.EventListener(){

            @Override
            public void onStart(int requestCode) {

            }

            @Override
            public void onReturnBytes(byte[] result, int requestCode, int errorCode) {

            }

            @Override
            public void onReturnValues(String result, int requestCode, int errorCode) {
                if (errorCode == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optInt("status") == 0) {
                            JSONObject dataJsonObj = jsonObject.optJSONObject("data");
                            uploadSign = dataJsonObj.optString("sign");
                            videoPreference.setUploadSign(uploadSign);
                            sendStatusBroadcast(track.id, track.netTrackId , track.editId, 2, track.mVideoInfo.videoProgress);
                            uploadVideo(track);
                        } else {
                            failSignRequest(track);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        failSignRequest(track);
                    }
                } else {
                    failSignRequest(track);
                }
            }
        }, signRequestCode);
    }

    /**
     * Moves the queue on only when the track was actually marked failed, the device is online,
     * nothing is uploading and other work remains; otherwise the queue stays stopped.
     */
    private void failSignRequest(Track track) {
        if (markUploadFailed(track) && Utility.isNetworkConnected(context) && uploadingTracks.isEmpty()) {
            if (failedTracks.size() > 1 || !pausedTracks.isEmpty()
                    || !waitingTracks.isEmpty()) {
                uploadNextTrack();
            }
        }
    }

    /**
     * Marks the uploading head track failed and moves it to failedTracks. Returns false, doing
     * nothing, when the track is no longer uploading or has already failed.
     */
    private boolean markUploadFailed(Track track) {
        if (!uploadingTracks.contains(track) || failedTracks.contains(track)) {
            return false;
        }
        track.mVideoInfo.uploadStatus = 3;
        if (!isTrackOfOtherTrip(track)) {
            tripCenter.updateTrack(track);
        }else {
            tripCenter.deleteTrack(track);
        }
        // Removes index 0 because the contains check above and the single-head rule make it the
        // same track.
        failedTracks.add(uploadingTracks.remove(0));
        sendUploadCountBroadcast();
        sendStatusBroadcast(track.id, track.netTrackId, track.editId, 3, track.mVideoInfo.videoProgress);
        return true;
    }

    /**
     * Returns the live Vector, so callers see and can change the actual uploading list.
     */
    public List<Track> getCurrentTracks() {
        return uploadingTracks;
    }

    /**
     * Syncs only the record, reusing the videoId saved by an earlier successful upload. A resolved
     * id of 0 or below creates the waypoint, and anything above 0 edits it; the reply goes to
     * syncListener.
     */
    private void syncTrackToNet(Track track) {
        long netId = track.netTrackId;
        if (netId <= 0) {
            netId = netIdDbManager.getNetId(track.id, 1);
        }

        if (netId <= 0) {
            netTrackManager.addWaypointWithVideo(track, track.mVideoInfo.videoId, createRequestCode, syncListener, "sync_service"); // 写入服务器
        }
        else {
            netTrackManager.editWaypointWithVideo(track, track.mVideoInfo.videoId, updateRequestCode, syncListener, "sync_service", true);
        }
    }
}
