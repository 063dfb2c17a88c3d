/*
 * Loads gallery albums for the picker on a background thread and holds the list of checked images.
 * requestImages stores the callback and starts a worker that queries all images, then the camera
 * bucket, then every other bucket. For each query it posts an Item, plus the all-images ImageList
 * itself, to a handler, so callbacks run on the thread that built the model. Every queried
 * ImageList is kept in imageLists under its own lock, so findAlbum can later return it by bucket
 * id. loadDrafts runs on the caller's thread, deletes draft files older than thirty days and
 * reports how many remain.
 */
package com.oblarel.life;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.gallery.BitmapManager;
import com.oblarel.gallery.Image;
import com.oblarel.gallery.ImageList;
import com.oblarel.gallery.ImageManager;
import com.oblarel.utility.LocalCache;
import com.oblarel.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LifeSelectModel implements ILifeSelectModel {
    /**
     * The camera bucket gets its own picker entry, so loadBucketAlbums skips this id.
     */
    private static final String cameraBucketId = ImageManager.CAMERA_BUCKET_ID;
    private ImageAlbumRequestCallback albumCallback;
    private List<Image> checkedImages ;
    private Thread workerThread;
    /**
     * Volatile because the worker reads it between queries while other threads may write it;
     * startWorker resets it to false.
     */
    volatile boolean cancelled = false;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the model.
     */
    Handler handler = new Handler();
    private Context context;
    /**
     * Every ImageList from queryAlbum, in query order. It is synchronized because the worker adds
     * lists while findAlbum reads them on another thread.
     */
    private ArrayList<ImageList> imageLists = new ArrayList<>();
    public LifeSelectModel(Context context) {
        this.context = context;
        checkedImages = new ArrayList<>();

    }

    public interface ImageAlbumRequestCallback {
        void onUpdateItem(Item item);
        void onResultImageList(ImageList imageList);
        void onDraftNum(int draftNum);
    }

    /**
     * Picker entry. Type is 0 for all images, 2 for camera and 5 for other buckets. Key is the
     * bucket id, null for all images; cover is the first image and count the number of images.
     */
    public class Item {
        public final int type;
        public final String key;
        public final String name;
        public final Image cover;
        public final int count;

        public Item(int type, String key, String name, Image cover,
                    int count) {
            this.type = type;
            this.key = key;
            this.name = name;
            this.cover = cover;
            this.count = count;
        }
    }

    @Override
    public int getCheckedCount() {
        return checkedImages == null ? 0 : checkedImages.size();
    }

    @Override
    public List<Image> getCheckedImages() {
        return checkedImages;
    }

    @Override
    public boolean addChecked(Image image) {
        if (checkedImages == null) {
            checkedImages = new ArrayList<>();
        }
        // ArrayList.add always returns true; no duplicate check is made, so the same image can be
        // added twice.
        return checkedImages.add(image);
    }

    @Override
    public boolean removeChecked(long id) {
        if (checkedImages != null) {
            for (int i = 0; i < checkedImages.size(); i++) {
                if (checkedImages.get(i).getId() == id) {
                    checkedImages.remove(i);
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }

    }

    private void startWorker() {
        cancelled = false;
        workerThread = new Thread("LifeSelectModel Worker") {
            @Override
            public void run() {
                loadImages();
            }
        };
        // The worker is registered with BitmapManager.allowThreadDecoding before it starts.
        BitmapManager.getInstance().allowThreadDecoding(workerThread);
        workerThread.start();
    }

    /**
     * Runs all images, then the camera, then the other buckets, then the storage check; every step
     * after a cancellation is skipped.
     */
    private void loadImages() {
        final ArrayList<Item> itemList = new ArrayList<Item>();
        loadAllAlbum(itemList);

        if (cancelled) {
            return;
        }

        loadCameraAlbum(itemList);

        if (cancelled) {
            return;
        }

        loadBucketAlbums(itemList);

        if (cancelled) {
            return;
        }

        checkStorage();
    }

    private void loadAllAlbum(final ArrayList<Item> itemList) {

        // A null album key queries every image regardless of bucket.
        final ImageList imageList = queryAlbum(ImageManager.INCLUDE_IMAGES, null,
                context.getContentResolver());

        if (cancelled) {
            return;
        }

        if (!imageList.isEmpty()) {
            // Null key: findAlbum matches an empty key to the list whose bucket id is empty.
            final Item item = new Item(0, null, context
                    .getResources().getString(R.string.tv_all), imageList.getImageAt(0), imageList.getCount());
            itemList.add(item);


            // The cursor is closed on the handler thread after the callbacks have used the list.
            handler.post(new Runnable() {
                public void run() {
                    if (albumCallback != null && context != null) {
                        albumCallback.onUpdateItem(item);
                        albumCallback.onResultImageList(imageList);
                    }
                    imageList.getCursor().close();
                }
            });
        } else {
            // An empty result is still reported so the fragment can show its no-photo layout; no
            // picker entry is made.
            handler.post(new Runnable() {
                public void run() {
                    if (albumCallback != null && context != null) {
                        albumCallback.onResultImageList(imageList);
                    }
                    imageList.getCursor().close();
                }
            });
        }

    }

    private void loadCameraAlbum(final ArrayList<Item> itemList) {
        final ImageList cameraImages = queryAlbum(ImageManager.INCLUDE_IMAGES, ImageManager.CAMERA_BUCKET_ID,
                context.getContentResolver());

        if (cancelled) {
            return;
        }

        if (!cameraImages.isEmpty()) {
            final Item item = new Item(2, ImageManager.CAMERA_BUCKET_ID, context
                    .getResources().getString(R.string.tv_albums), cameraImages
                    .getImageAt(0), cameraImages.getCount());
            itemList.add(item);

            // Each image is fetched here, on the worker thread, before the entry is posted.
            for (int i = 0; i < cameraImages.getCount(); i++) {
                cameraImages.getImageAt(i);

            }
            handler.post(new Runnable() {

                public void run() {
                    if (albumCallback != null && context != null) {
                        albumCallback.onUpdateItem(item);
                        cameraImages.getCursor().close();
                    }
                }
            });

        } else {
            // An empty camera bucket adds no entry, and its cursor is closed at once.
            cameraImages.getCursor().close();
        }
    }

    private void loadBucketAlbums(final ArrayList<Item> itemList) {
        // Maps each bucket id to its display name, which becomes the entry name.
        HashMap<String, String> buckets = ImageManager.getBucketIds(
                context.getContentResolver(), ImageManager.IMAGE_SOURCE);
        if (cancelled) {
            return;
        }

        for (Map.Entry<String, String> entry : buckets.entrySet()) {
            final String bucketId = entry.getKey();
            // Null ids and the camera bucket, already added by loadCameraAlbum, are skipped.
            if (bucketId != null && !bucketId.equals(cameraBucketId)) {
                final ImageList bucketImages = queryAlbum(ImageManager.INCLUDE_IMAGES, bucketId,
                        context.getContentResolver());

                if (cancelled) {
                    return;
                }

                for (int i = 0; i < bucketImages.getCount(); i++) {
                    bucketImages.getImageAt(i);
                }

                final Item item = new Item(5, bucketId,
                        entry.getValue(), bucketImages.getImageAt(0), bucketImages.getCount());
                itemList.add(item);

                handler.post(new Runnable() {
                    public void run() {
                        if (albumCallback != null && context != null) {
                            albumCallback.onUpdateItem(item);
                            bucketImages.getCursor().close();
                        }
                    }
                });
            } else {
                continue;
            }

        }
    }

    private void checkStorage() {
        String storageDirectory = Environment.getExternalStorageDirectory().toString();
        StatFs stat = new StatFs(storageDirectory);
        // The cast to long comes before the multiplication so the product cannot overflow int.
        // Example: 500 blocks of 4096 bytes give 2,048,000 bytes, which is below 2 MB (2,097,152)
        // and posts onLowStorage.
        long remaining = stat.getAvailableBlocks() * (long) stat.getBlockSize();
        if (remaining < 1024 * 1024 * 2) {
            handler.post(new Runnable() {
                public void run() {
                    onLowStorage();
                }
            });
        }
    }

    /**
     * Queries in ascending sort order across all data locations and registers the list in
     * imageLists so findAlbum can find it later.
     */
    private ImageList queryAlbum(int inclusion, String albumKey, ContentResolver contentResolver) {
        ImageList list = ImageManager.makeImageList(contentResolver,
                ImageManager.DataLocation.ALL, inclusion, ImageManager.SORT_ASCENDING, albumKey);
        synchronized (imageLists) {
            imageLists.add(list);
        }
        return list;
    }

    private void onLowStorage() {
        //disk storage is less than 2MB
    }

    @Override
    public void requestImages(ImageAlbumRequestCallback callback) {
        this.albumCallback = callback;
        startWorker();
    }

    @Override
    public void loadDrafts() {
        User user = UserCenter.getInstance(context).loadCurrentUser();
        if (user != null) {
            File dir = new File(LocalCache.DRAFT_DIR + user.id);
            long nowTime = System.currentTimeMillis();

            if (dir.exists()) {
                List<File> result = new ArrayList<>();
                for (File file : dir.listFiles()) {
                    if (nowTime - file.lastModified() > Utility.thirtyDaysMillis) {
                        file.delete();
                    } else {
                        result.add(file);
                    }
                }
                if (result.size() > 0) {
                    albumCallback.onDraftNum(result.size());
                    result.clear();
                }
            }
        }
    }

    @Override
    public ImageList findAlbum(@NonNull String albumKey) {
        synchronized (imageLists) {
            for (ImageList imageList : imageLists) {
                if (TextUtils.isEmpty(albumKey) && TextUtils.isEmpty(imageList.getBucketId())) {
                    return imageList;
                } else if (!TextUtils.isEmpty(albumKey) && albumKey.equals(imageList.getBucketId())) {
                    return imageList;
                }
            }
        }
        return null;
    }

    @Override
    public void clearChecked() {
        if (checkedImages != null) {
            checkedImages.clear();
        }
    }

    @Override
    public void setCheckedImage(List<Image> checkList) {
        this.checkedImages = checkList;
    }
}
