/*
 * Shows one image full screen and lets a long press open a dialog whose single action saves the
 * image as a JPEG in the DCIM directory. The image comes from a local file path or content URI, or
 * from a remote URL. onCreate reads the "url" and "local" extras, starts a Fresco load with a
 * progress bar, and then builds the dialog and binds its listeners. Saving fetches the decoded
 * bitmap, writes it on a worker thread and reports back through messageHandler, which shows a
 * toast. Several pieces of shared state (imageMatrix, savedMatrix, the translation bounds and the
 * scroll flags) let MyGestureListener zoom on a double tap between a fitted scale and maxScale,
 * and let a scroll pan the zoomed image inside limits that centerImage computes.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.oblarel.R;
import com.oblarel.bean.DrawweeProgressDrawable;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.http.LocalImageRequestBuilder;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.photodraweeview.PhotoDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowPhotoActivity extends BaseActivity implements View.OnLongClickListener {
    /**
     * View size in pixels, which centerImage compares with the scaled image to get the scroll
     * bounds and the centring offsets.
     */
    private int viewWidth;
    private int viewHeight;
    private final int modeNone = 0;
    private final int modeZoom = 2;
    private final int modeDrag = 3;
    /**
     * Scratch buffer for getMatrixValue, so each call overwrites the values left by the previous
     * one. getMatrixTranslation allocates its own array instead.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Transform given to photoView while its scale type is MATRIX. The double-tap handler,
     * onScroll and centerImage all change it in place.
     */
    private Matrix imageMatrix;
    /**
     * Copy of imageMatrix, taken right after a double tap zooms to maxScale.
     */
    private Matrix savedMatrix;
    private Activity activity;
    private String savedPath;

    /**
     * Starts at 1, the same value as typeSingle, which onLongPress requires before it shows the
     * dialog. No code in this class changes it.
     */
    private int touchMode = 1; // 手势模式
    /**
     * Scale restored when a double tap zooms back out. fitOffsetX/Y are the translation applied
     * with it.
     */
    float minScale;
    private float fitOffsetX;
    private float fitOffsetY;
    /**
     * Set by centerImage when the scaled image is larger than the view on an axis: min is minus
     * the overflow and max is 0, so no edge of the image moves inside the view. Example: an image
     * 1500 px wide in a 1000 px view gives minTransX -500 and maxTransX 0.
     */
    private float minTransX;
    private float maxTransX;
    private float minTransY;
    private float maxTransY;
    /**
     * Raw screen coordinates of the last scroll event. onScroll subtracts the previous value from
     * the current one to get each pan step.
     */
    private float previousTouchX;
    private float touchX;
    private float lastTouchY;
    private float previousTouchY;
    private PhotoDraweeView photoView;
    private final int statusOk = 0;
    private final int statusLoading = 1;
    /**
     * Values for centerImage's status argument. typeSingle centres an oversized axis; any other
     * value only closes gaps at that axis's edges.
     */
    private final int typeNone = 0;
    private final int typeSingle = 1;
    private PopDialog actionDialog;
    private String imageUrl;
    /**
     * Recycled in onDestroy. centerImage needs its unscaled size and finishes the activity when it
     * is null.
     */
    private Bitmap bitmap;
    private boolean isLocal;
    /**
     * onScroll pans only while isZoomed is true and at least one canScroll flag, set by
     * centerImage, is true.
     */
    private Boolean isZoomed = false;
    private Boolean canScrollHorizontal = false;
    private Boolean canScrollVertical = false;

    // 最大放大倍率
    private float maxScale = 3f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_photo_activity);
        activity = this;
        // The extras must be read before loadImage, which branches on isLocal and uses imageUrl.
        readIntentExtras();
        loadImage();
        String[] actions = new String[]{getString(R.string.dialog_btn_save_camera)};
        // The dialog holds one action, so bindListeners handles only position 0.
        actionDialog = new PopDialog(activity, actions);
        // Must run after loadImage has found photoView and after actionDialog exists, because it
        // registers listeners on both.
        bindListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null and isRecycled checks skip the recycle when no bitmap was set or it was already
        // freed.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Picks the URI by source: a local string that starts with "content" is parsed as a content
     * URI, any other local string is treated as a file path, and a non-local string as a remote
     * URL.
     */
    private void loadImage() {
        photoView = (PhotoDraweeView) findViewById(R.id.ivPhoto);
        if (isLocal) {
            String filePath = imageUrl;
            ImageManager.getFileUri(filePath);
            Uri uri;
            if (filePath.startsWith("content")) {
                uri = Uri.parse(filePath);
            } else {//file
                uri = ImageManager.getFileUri(filePath);
            }
            // A local path that yields no URI closes the screen after a toast instead of leaving
            // an empty view.
            if (uri == null) {
                Utility.showToast(activity, R.string.toast_photo_not_ready);
                finish();
            } else {
                loadUri(uri);
            }
        } else {
            // The remote URI is not checked here; loadUri does nothing when it is null.
            loadUri(ImageManager.getRemoteUri(imageUrl));
        }
    }

    private void bindListeners() {
        photoView.setOnLongClickListener(this);
        // Each click dismisses the dialog, whether or not its position is handled.
        actionDialog.setOnItemClick(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                VdsAgent.onItemClick(this, arg0, arg1, pos, arg3);
                if (pos == 0) {
                    if (isLocal) {
                        // Repeats loadImage's URI rule, so the saved copy comes from the same
                        // source that was displayed.
                        Uri uri = imageUrl.startsWith("content") ? Uri.parse(imageUrl) : ImageManager.getFileUri(imageUrl);
                        savePhoto(uri);
                    } else {
                        Uri uri = ImageManager.getRemoteUri(imageUrl);
                        savePhoto(uri);
                    }
                }
                actionDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the decoded image through FrescoManager, scales it with OblaRelShare and writes it
     * on a background thread. The outcome reaches the UI as a message with arg1 3: arg2 1 with the
     * path in obj on success, arg2 0 on failure.
     */
    public void savePhoto(Uri uri) {
        // The listener callbacks below run in FrescoManager; only the file write is moved to a new
        // thread here.
        final FrescoManager frescoManager = FrescoManager.loadUri(uri);
        frescoManager.fetchBitmap(this, new ImageResponseListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                final Bitmap scaleBitmap = OblaRelShare.scaleBitmap(bitmap);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The file name is the MD5 of imageUrl plus ".jpg", so saving the same
                        // image again reuses one name. Any older file is deleted first so that
                        // createNewFile can succeed.
                        File dcimFile = new File(PathUtility.getDcimDir().getPath() + File.separator + Utility.md5(imageUrl) + ".jpg");
                        //先判断目标文件是否已经存在，如果存在则删除掉
                        if (dcimFile.exists()) dcimFile.delete();
                        //再创建好目标文件
                        boolean isCreate = false;
                        boolean isWritten = false;
                        try {
                            // createNewFile returns false if the file still exists. In that case
                            // nothing is written, isWritten stays false and a failure is reported.
                            isCreate = dcimFile.createNewFile();

                            if (isCreate) {
                                FileOutputStream fout = new FileOutputStream(dcimFile);
                                try {
                                    // A null or recycled scaled bitmap leaves isWritten false, but
                                    // the stream is still flushed and closed.
                                    if (scaleBitmap != null && !scaleBitmap.isRecycled()) {
                                        // Quality 100 is the highest JPEG setting. compress
                                        // returns whether the encode succeeded.
                                        isWritten = scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                                    }
                                    fout.flush();
                                } finally {
                                    fout.close();
                                }

                            }

                            String path = dcimFile.getAbsolutePath();
                            if (!isWritten) {
                                sendSaveFailed();
                            } else if (!TextUtils.isEmpty(path)) {
                                // Scanning registers the new file with the media store before
                                // success is reported.
                                scanFile(path);
                                Message msg = new Message();
                                msg.arg1 = 3;
                                msg.obj = path;
                                msg.arg2 = 1;
                                // messageHandler was created on the thread that built the
                                // activity, so the toast is shown there and not on this worker
                                // thread.
                                messageHandler.sendMessage(msg);
                            }
                        } catch (IOException e1) {
                            Log.i("test", "IOException");
                            sendSaveFailed();
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure() {
                Message msgStatus = new Message();
                msgStatus.arg1 = 3;
                msgStatus.arg2 = 0;
                messageHandler.sendMessage(msgStatus);

            }
        });

    }

    /**
     * Handles only messages whose arg1 is 3. An arg2 of 1 stores the path from obj in savedPath
     * and shows it in a long toast; any other arg2 shows the save-failed text.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 3) {
                if (msg.arg2 == 1) {
                    savedPath = (String) msg.obj;
                    Utility.showToastWithDuration(activity, getString(R.string.tv_save_photo_path, savedPath), Toast.LENGTH_LONG);
                } else {
                    Utility.showToastText(getApplicationContext(), getString(R.string.save_failed));
                }
            }

        }
    };


    /**
     * Shared failure report for the worker thread: arg1 3 marks a save result and arg2 0 marks
     * failure.
     */
    private void sendSaveFailed() {
        Message msgStatus = new Message();
        msgStatus.arg1 = 3;
        msgStatus.arg2 = 0;
        messageHandler.sendMessage(msgStatus);
    }

    private void scanFile(String path) {
        // No MIME types and no completion callback are passed, so the result of the scan is not
        // observed.
        MediaScannerConnection.scanFile(this.getApplicationContext(),
                new String[]{path}, null,
                null);
    }

    /**
     * Callers must supply "url", because loadImage and the save action call methods on imageUrl. A
     * missing "local" extra means the image is treated as remote.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        imageUrl = intent.getStringExtra("url");
        isLocal = intent.getBooleanExtra("local", false);
    }

    @Override
    public boolean onLongClick(View v) {
        actionDialog.show();
        return false;
    }

    /**
     * Reaches all activity state through photoActivity, which must be set before any callback
     * runs.
     */
    private class MyGestureListener implements GestureDetector.OnDoubleTapListener,
            GestureDetector.OnGestureListener {

        ShowPhotoActivity photoActivity;

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // If the X scale is below maxScale, the matrix is reset to a pure maxScale scale,
            // saved, and centred with typeSingle. Otherwise it is reset to minScale plus the fit
            // offsets and the zoom flag is cleared.
            if (photoActivity.getMatrixScale(photoActivity.imageMatrix) < photoActivity.maxScale) {
                photoActivity.imageMatrix.reset();
                photoActivity.imageMatrix.postScale(photoActivity.maxScale, photoActivity.maxScale);
                // ImageView applies setImageMatrix only while the scale type is MATRIX.
                photoActivity.photoView.setScaleType(ImageView.ScaleType.MATRIX);
                photoActivity.photoView.setImageMatrix(photoActivity.imageMatrix);
                // 将当前的变化矩阵保存
                photoActivity.savedMatrix.set(photoActivity.imageMatrix);
                photoActivity.centerImage(typeSingle);
                photoActivity.isZoomed = true;
            } else {
                photoActivity.imageMatrix.reset();
                photoActivity.imageMatrix.postScale(photoActivity.minScale, photoActivity.minScale);
                photoActivity.imageMatrix.postTranslate(photoActivity.fitOffsetX, photoActivity.fitOffsetY);
                photoActivity.isZoomed = false;
                photoActivity.photoView.setImageMatrix(photoActivity.imageMatrix);
            }

            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent arg0) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent arg0) {
            // A confirmed single tap, one not followed by a second tap, closes the viewer.
            photoActivity.activity.finish();
            return false;
        }

        @Override
        public boolean onDown(MotionEvent arg0) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // Shows the dialog only in single-touch mode and while the activity is not finishing.
            if (photoActivity.touchMode == typeSingle && !photoActivity.isFinishing()) {
                photoActivity.actionDialog.show();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // Pans by the raw finger movement since the last event instead of using distanceX/Y,
            // and clamps each axis to its [min, max] translation. Example: translation -450 and a
            // step of -100 with minTransX -500 would give -550, so dx becomes -50.
            if ((photoActivity.canScrollHorizontal || photoActivity.canScrollVertical) && photoActivity.isZoomed) {

                float dx = 0;
                float dy = 0;
                float[] matrixTranslation = photoActivity.getMatrixTranslation(photoActivity.imageMatrix);
                if (photoActivity.canScrollHorizontal) {
                    photoActivity.touchX = e2.getRawX();
                    dx = photoActivity.touchX - photoActivity.previousTouchX;
                    if (matrixTranslation[0] + dx <= photoActivity.minTransX)
                        dx = photoActivity.minTransX - matrixTranslation[0];
                    if (matrixTranslation[0] + dx >= photoActivity.maxTransX)
                        dx = photoActivity.maxTransX - matrixTranslation[0];
                }
                if (photoActivity.canScrollVertical) {
                    photoActivity.lastTouchY = e2.getRawY();
                    dy = photoActivity.lastTouchY - photoActivity.previousTouchY;
                    if (matrixTranslation[1] + dy <= photoActivity.minTransY)
                        dy = photoActivity.minTransY - matrixTranslation[1];
                    if (matrixTranslation[1] + dy >= photoActivity.maxTransY)
                        dy = photoActivity.maxTransY - matrixTranslation[1];
                }
                photoActivity.imageMatrix.postTranslate(dx, dy);
                // Both previous values are updated even when an axis did not scroll; such an axis
                // just copies its unchanged current value.
                photoActivity.previousTouchX = photoActivity.touchX;
                photoActivity.previousTouchY = photoActivity.lastTouchY;
                photoActivity.photoView.setImageMatrix(photoActivity.imageMatrix);
                photoActivity.photoView.setScaleType(ImageView.ScaleType.MATRIX);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

    }

    public class MultiTouchGestureDetector {

        int pointerCount = 0;
        PointF firstPoint = new PointF();
        PointF secondPoint = new PointF();
        float pointerDistance = 1f;
    }

    /**
     * Copies all nine values into matrixValues and returns one. index is one of Matrix's value
     * indices, such as MSCALE_X.
     */
    protected float getMatrixValue(Matrix matrix, int index) {
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }

    /**
     * The X scale equals the overall zoom only while the matrix has no rotation or skew.
     */
    protected float getMatrixScale(Matrix matrix) {
        return getMatrixValue(matrix, matrix.MSCALE_X);
    }

    /**
     * Maps the bitmap bounds through a copy of imageMatrix to get the on-screen rectangle, then
     * shifts each axis. An axis larger than the view becomes scrollable and is moved to close gaps
     * at its edges; a smaller axis is centred. Example: height 600 with top 100 in a 1000 px view
     * gives deltaY = 200 - 100 = 100, so the top ends at 200.
     */
    private void centerImage(int status) {
        // The rectangle needs the bitmap's size, so without a bitmap the screen closes after a
        // toast.
        if (bitmap == null) {
            Utility.showToast(activity, R.string.toast_photo_not_ready);
            finish();
            return;
        }
        Matrix m = new Matrix();
        m.set(imageMatrix);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;

        if (height > viewHeight) {
            minTransY = -(height - viewHeight);
            maxTransY = 0;
            canScrollVertical = true;
            if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
            // typeSingle sets deltaY to (view - size) / 2. That value is added to the current
            // translation, so the image is centred only when the translation is 0, as it is after
            // the double-tap reset. Example: 3000 in 1000 gives -1000, within the bounds [-2000,
            // 0].
            if (status == typeSingle) {
                deltaY = (viewHeight - height) / 2f;
            }
        } else {
            canScrollVertical = false;
            deltaY = (viewHeight - height) / 2f - rect.top;
        }

        if (width > viewWidth) {
            minTransX = -(width - viewWidth);
            maxTransX = 0;
            canScrollHorizontal = true;
            if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
            // Same rule as the vertical axis: centring by (view - size) / 2 assumes the horizontal
            // translation starts at 0.
            if (status == typeSingle) {
                deltaX = (viewWidth - width) / 2f;
            }
        } else {
            canScrollHorizontal = false;
            deltaX = (viewWidth - width) / 2f - rect.left;
        }

        imageMatrix.postTranslate(deltaX, deltaY);
        photoView.setImageMatrix(imageMatrix);
        photoView.setScaleType(ImageView.ScaleType.MATRIX);
    }

    private void loadUri(Uri uri) {
        if (uri != null) {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbDownloadImg);
            progressBar.setVisibility(View.VISIBLE);
            // The decode is resized toward the screen size, and EXIF orientation is applied, so
            // large files are not decoded at full size.
            ImageRequest request = LocalImageRequestBuilder.fromUri(uri)
                    .setResizeOptions(new ResizeOptions(DisplayUtils.getScreenWidth(getApplicationContext()),
                            DisplayUtils.getScreenHeight(getApplicationContext())))
                    .setAutoRotateEnabled(true)
                    .build();

            PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
            controller.setImageRequest(request);
            // Passing the old controller lets Fresco reuse it instead of replacing it.
            controller.setOldController(photoView.getController());
            controller.setControllerListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                    if (imageInfo != null) {
                        // Gives the zoomable view the final image dimensions so it can lay out and
                        // scale the image.
                        photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                    }
                }
            });
            photoView.getHierarchy().setProgressBarImage(new DrawweeProgressDrawable() {
                @Override
                protected boolean onLevelChange(int level) {
                    // 10000 is the drawable level of a finished load
                    if (level == 10000) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return super.onLevelChange(level);
                }
            });
            photoView.setController(controller.build());
        }
    }

    /**
     * 获取图片实际位移距离
     * @param matrix 矩阵
     * @return 返回float数组
     * 其中 [0] ： x轴方向的位移距离
     * [1] ： y轴方向的位移距离
     */
    private float[] getMatrixTranslation(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Indices 2 and 5 are Matrix.MTRANS_X and MTRANS_Y.
        return new float[]{values[2], values[5]};
    }

}
