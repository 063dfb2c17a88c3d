/*
 * Builds the app's storage locations as File objects or path strings under the external storage
 * root, and under the public DCIM folder for saved pictures. Most getters create the directory
 * with mkdirs before returning it, so callers can write into it at once. getTripCachePath,
 * getAmapDir and getApkFile's returned file are only built, not created. deleteRecursive removes a
 * file or a whole tree, and isExternalStorageMounted reports whether external storage is writable.
 */
package com.oblarel.utility;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class PathUtility {

    /**
     * 缓存目录
     */
    public static final File getCacheDir() {
        // The leading slash in the child path does not make it absolute: File joins it under the
        // external root. The mkdirs result is ignored, so when creation fails (for example with
        // storage unmounted) the caller still gets the File and only notices on its first write.
        // The other directory getters follow the same pattern.
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.cache/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

	/**
     * 旅途缓存路径
     */
    public static final String getTripCachePath() {
        // Built by string concatenation rather than File, so the trailing slash is kept and the
        // directory is not created here.
        return Environment.getExternalStorageDirectory() + "/breadtravel/.tripcache/trip/";
    }

    /**
     * 浏览图片的缓存
     */
    public static final File getBrowseCacheDir() {
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.cache/.browse/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * 缩略图的缓存
     */
    public static final File getThumbnailCacheDir() {
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.cache/.thumbnail");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * 旅途记录
     */
    public static final File getTrackDir() {
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.track/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * 旅途照片目录
     */
    public static final File getTrackPhotoDir(int tripid) {
        // One subdirectory per trip id, e.g. tripid 7 gives .track/photo/7 under the external
        // root.
        File ret = new File(Environment.getExternalStorageDirectory(),
                "/breadtravel/.track/photo/" + tripid + "/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }
    /**
     * cache of preview thumbnails
     */
    public static final File getTrackPhotoThumbnailDir(int tripid) {
        // Thumbnails live beside the per-trip folders under photo/.thumbnail/<tripid>, so deleting
        // photo/7 with deleteRecursive leaves photo/.thumbnail/7 in place.
        File ret = new File(Environment.getExternalStorageDirectory(),
                "/breadtravel/.track/photo/.thumbnail/" + tripid + "/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }
    /**
     * Fixed trip ids 2 and 3, passed through getTrackPhotoDir, so these directories are created
     * too.
     */
    public static File getTrackPhotoDirTwo() {
        return PathUtility.getTrackPhotoDir(2);
    }

    public static File getTrackPhotoDirThree() {
        return PathUtility.getTrackPhotoDir(3);
    }

    /**
     * db 目录
     */
    public static final File getDbDir() {
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.db/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * 外部存储是否可用
     */
    public static final boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static final File getUserDir() {
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.user/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    public static final File getApkFile(String fileName){
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.apk/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        // The .apk directory is created, but the returned file itself is not.
        return new File(Environment.getExternalStorageDirectory(), "/breadtravel/.apk/" + fileName);
    }

    public static final File getDcimFile(String name) {
        // Called only for its side effect of creating the DCIM subfolder; its return value is
        // discarded.
        getDcimDir();
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/面包旅行/" + name);
    }

    public static final File getDcimDir() {
        File ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/面包旅行/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    public static File getAmapDir() {
        // Unlike most getters here, this one does not create the directory.
        return new File(Environment.getExternalStorageDirectory(), "/Amap/");
    }

    public static final File getOffTripDir(String offTripDataId){
        // String concatenation turns a null id into a folder literally named "null".
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.offtrip/" + offTripDataId + "/");
        if(!ret.exists()){
            ret.mkdirs();
        }

        return ret;
    }

    public static final File getOffMapDir(String offTripDataId){
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.offmap/" + offTripDataId + "/");
        if(!ret.exists()){
            ret.mkdirs();
        }

        return ret;
    }

    public static final File getOffRouteDir(String uuid) {
        File ret;
        // TextUtils.isEmpty is true for both null and "", so either one yields the shared offroute
        // root instead of a per-uuid folder.
        if (TextUtils.isEmpty(uuid)) {
            ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/offroute/");
        } else {
            ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/offroute/" + uuid + "/");
        }
        if (!ret.exists()) {
            ret.mkdirs();
        }

        return ret;
    }

    /**
     * Deletes depth first: children go before their directory, because File.delete fails on a
     * non-empty directory. The first failure returns false at once and leaves the remaining
     * entries. Example: for dir a holding b and c, a failed delete of a/b leaves a/c and a in
     * place. When list() returns null the children are skipped and only the delete of the
     * directory itself is tried. A path that does not exist returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] fileList = fileOrDirectory.list();
            if (fileList != null && fileList.length > 0) {
                for (int i = 0; i < fileList.length; i++) {
                    boolean ret = deleteRecursive(new File(fileOrDirectory, fileList[i]));
                    if (!ret) {
                        return false;
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * 闪屏（开屏画面）图片存放位置
     */
    public static final File getSplashScreenDir() {
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.cache/.splashscreen");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    public static File getVideoCoverDir(){
        File ret = new File(Environment.getExternalStorageDirectory(), "/breadtravel/.video/cover/");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    public static String getVideoDirPath() {
        // The string keeps its trailing slash; the directory is created as a side effect before
        // the path is returned.
        String result = Environment.getExternalStorageDirectory() + "/breadtravel/.video/";
        File ret = new File(result);
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return  result;
    }
}
