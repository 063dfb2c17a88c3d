/*
 * Shows the photos of one place, taken from the "photo_poi" intent extra, in a three-column grid.
 * The user can remove photos one at a time or confirm deleting the whole place, and the outcome
 * goes back to the caller through setResult. The adapter works on a copy of the image list; each
 * removed image is added to deletedImages, which finishWithResult returns as "delete_images".
 * Local images with no cached thumbnail are decoded off the UI thread by BitmapWorkerTask, and
 * remote images are loaded by FrescoManager into a SimpleDraweeView. An AsyncDrawable placed on
 * each ImageView links the view to its running task, so a recycled grid cell can cancel a load
 * that is no longer needed.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.PhotoPoi;
import com.oblarel.gallery.Image;
import com.oblarel.http.FrescoManager;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个地点对应的照片详情界面。 
 */
public class TripPoiPhotosActivity extends BaseActivity  {
    
    private ImageButton backButton;
    private TextView titleView;
    private TextView photoCountView;
    private GridView photosGridView;
    private PhotoPoi photoPoi;
    private int itemWidth;
    private ImageAdpater adapter;
    /**
     * Images removed on this screen; finishWithResult sets a result only when this list is
     * non-empty.
     */
    private ArrayList<Image> deletedImages = new ArrayList<Image>();
    private ImageButton deleteButton;
    /**
     * Built on the first delete-button click and reused on later clicks.
     */
    private AlertDialog confirmDialog;
    /**
     * Set to this in onCreate so the dialog builder inside the anonymous listener has an Activity
     * context.
     */
    private Activity hostActivity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_poi_photos_activity);
        // Must run before initViews, which reads the place name and image list from photoPoi.
        readIntent();
        hostActivity = this;
        initViews();
        initListeners();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if(intent != null) {
            photoPoi = intent.getParcelableExtra("photo_poi");
        }
    }

    /** 
     * 初始化所有控件。
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(photoPoi.poi.name);
        photoCountView = (TextView) findViewById(R.id.tvPhotoCount);
        photoCountView.setText(getString(R.string.tv_poi_photo_count, photoPoi.images.size()));
        photosGridView = (GridView) findViewById(R.id.photosGridView);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Usable grid width split into three columns, e.g. a 1080 px screen with 24 px padding on
        // each side gives (1080 - 48) / 3 = 344 px per cell; cells are made square from this
        // value.
        itemWidth = (dm.widthPixels - photosGridView.getPaddingLeft() - photosGridView.getPaddingRight())/ 3;
        adapter = new ImageAdpater();
        // Copied so that removals through the close buttons change only the adapter's list, not
        // photoPoi.images.
        ArrayList<Image> images = new ArrayList<Image>(photoPoi.images);
        adapter.images = images;
        photosGridView.setAdapter(adapter);
        deleteButton = (ImageButton) findViewById(R.id.btnDel);
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The back button ends the screen the same way as the system back key, so
                // deletions are reported either way.
                finishWithResult();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if(confirmDialog==null){
                    confirmDialog = new AlertDialog.Builder(hostActivity, R.style.OblaRelAlerDialogStyle).create();
                    confirmDialog.setMessage(TripPoiPhotosActivity.this.getString(R.string.tv_confirm_del_photo_poi));
                    confirmDialog.setTitle(TripPoiPhotosActivity.this.getString(R.string.tv_prompt));
                    // An icon id of 0 means the dialog shows no icon.
                    confirmDialog.setIcon(0);
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, TripPoiPhotosActivity.this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, TripPoiPhotosActivity.this.getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            confirmDialog.dismiss();
                            Intent intent = new Intent();
                            // Confirming deletes the whole place: the result carries only
                            // "delete_poi", and individually removed images are not sent on this
                            // path.
                            intent.putExtra("delete_poi", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } 
                // Prevents showing the same dialog twice when the button is tapped again quickly.
                if(!confirmDialog.isShowing()){
                    Utility.showDialogWithOblaRelStyle(confirmDialog);
                }
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        finishWithResult();
    }
    
    /** 
     * 由于图片可能被删除，若有需要，将图片的删除情况返回到上一个Activity。
     */
    public void finishWithResult() {
        if(deletedImages.size() > 0) {  // 有图片删除，把删除的图片一一返回上一个Activity。
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("delete_images", deletedImages);
            // When nothing was removed, no result is set, so the caller gets the default
            // RESULT_CANCELED.
            setResult(RESULT_OK, intent);
        }
        finish();
    }
    
    /**
     * Binds each cell to one Image: local images go into a plain ImageView, remote ones into a
     * SimpleDraweeView that sits in the same cell.
     */
    public class ImageAdpater extends BaseAdapter {
        private List<Image> images = new ArrayList<Image>();
        /**
         * Reassigned on every getView call, either new or taken from the recycled view's tag.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent, so the cell's size is set explicitly from itemWidth
                // just below.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.trip_poi_photos_item_gridview, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.closeView = (ImageView) convertView.findViewById(R.id.ivClose);
                holder.photoLayout = (RelativeLayout) convertView.findViewById(R.id.rlPhoto);
                holder.draweeView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_poi_photo);
                convertView.setTag(holder);
                holder.photoLayout.getLayoutParams().height = itemWidth;
                holder.photoLayout.getLayoutParams().width = itemWidth;
                // One shared listener serves every cell; it finds the row from the close view's
                // tag.
                holder.closeView.setOnClickListener(removePhotoListener);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set on every bind, because a recycled cell may now show a different position.
            holder.closeView.setTag(position);
            Image image = images.get(position);
            // Only one of the two image views is visible per cell; the other is hidden but keeps
            // its place in the layout.
            if (image.isLocal())  //图片是本地的
            {
                holder.photoView.setVisibility(View.VISIBLE);
                holder.draweeView.setVisibility(View.INVISIBLE);
                // A thumbnail cached by an earlier load is reused, so no new decode task is
                // started.
                if(image.thumbnail != null) {
                    holder.photoView.setImageBitmap(image.thumbnail);
                }else {
                    loadPhoto(image, holder.photoView);
                }
            } else {
                holder.photoView.setVisibility(View.INVISIBLE);
                holder.draweeView.setVisibility(View.VISIBLE);
                FrescoManager.load(image.url).into(holder.draweeView);
            }
            return convertView;
        }        
         
        private class ViewHolder {
            ImageView photoView;
            ImageView closeView;
            RelativeLayout photoLayout;
            SimpleDraweeView draweeView;
        }
    }
    
    /** 
     * 加载图片。若该View上没有加载同一张图片的任务，则启动异步任务加载缩略图。
     */
    public void loadPhoto(Image image, ImageView view) {
        // A new task starts only when the view is not already loading this same image; a stale
        // task for another image is cancelled first.
        if (cancelPotentialWork(image, view)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(view);
            // The placeholder bitmap is wrapped together with the task, so a later bind of this
            // view can find the task through the view's drawable.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.photo_placeholder), task);
            // Set before execute because decodeThumbnail reads imageId on the background thread.
            task.imageId = image.id;
            view.setImageDrawable(asyncDrawable);
            task.execute(image);
        }
    }
    
    /**
     * Returns true when the view has no task, or has a task for another image id (that task is
     * cancelled). Returns false when the same id is already loading. Example: a cell recycled from
     * image 5 to image 9 cancels the task for 5 and returns true.
     */
    public static boolean cancelPotentialWork(Image image, ImageView imageView) {
        boolean needLoad = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.imageId != image.id) {
                bitmapWorkerTask.cancel(true);
            } else {
                needLoad = false;
            }
        }
        return needLoad;
    }
    
    /**
     * Returns a task only while the placeholder AsyncDrawable is still on the view; once a bitmap
     * replaces it, this returns null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
    
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly so the drawable does not keep a finished task alive; get() can return null.
         */
        private final WeakReference<BitmapWorkerTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskRef.get();
        }
    }
    
    /**
     * Decodes one local image's MediaStore mini thumbnail in the background and shows it only if
     * the target view still belongs to this task.
     */
    class BitmapWorkerTask extends AsyncTask<Image, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;
        /**
         * Stored in decodeThumbnail so showBitmap can cache the decoded thumbnail on the Image.
         */
        private Image image;
        private long imageId = 0;

        public BitmapWorkerTask(ImageView imageView) {
            this.imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Image... params) {
            return decodeThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap decodeThumbnail(Image... params) {
            this.image = params[0];
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving thumbnail memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            // Looks up the thumbnail by imageId, the MediaStore id that loadPhoto set before
            // execute.
            return MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, options);
        }

        protected void showBitmap(Bitmap bitmap) {
            // A cancelled task's bitmap is dropped so that it cannot overwrite a newer image.
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // If the cell was rebound meanwhile, its drawable points to another task and this
                // result is discarded; otherwise the bitmap is shown and cached so later binds
                // skip decoding.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    this.image.thumbnail = bitmap;
                }
            }
        }
    }
   
    View.OnClickListener removePhotoListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Position written by getView when the cell was last bound.
            int position = (Integer) v.getTag();
            Image image = adapter.images.get(position);
            adapter.images.remove(image);
            deletedImages.add(image);
            adapter.notifyDataSetChanged();
            photoCountView.setText(getString(R.string.tv_poi_photo_count, adapter.images.size()));
            // Removing the last photo closes the screen at once and returns every removed image.
            if(adapter.images.size() == 0){
                finishWithResult();
            }
        }
    };

}
