/*
 * Lets the user create a new trip, or edit one passed in as the "trip" extra, by collecting a
 * name, a privacy value and an optional cover image, then saving through NetTripManager and
 * closing with result code 100 on success. Control runs from onClick on the complete button
 * through name validation and hasUnsavedChanges into createTrip or updateTrip, which both feed
 * uploadTrip. When the chosen cover is a local photo, uploadTrip goes on to fetchTokenAndUpload,
 * which uploads the file and stores its URL on the trip before finishing. The fields trip,
 * privacy, previewImage and photoMapJson are shared by these steps and their asynchronous
 * callbacks, and failures reach the handler through handleTripError.
 */
package com.oblarel.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.gallery.Image;
import com.oblarel.http.ImageManager;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.utility.EncodeUtils;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.SimpleAsyncTask;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.UploadManagerSpot;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks for the back, lock, add-cover and complete views, which
 * bindClickListeners registers.
 */
public class CreateNewTripActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Cover size in pixels, set in onCreate from 280 by 158 dp and passed to every displayImage
     * call so the preview is always decoded at the same size.
     */
    public static long coverWidth;
    public static long coverHeight;

    /**
     * Null means create mode. It is replaced by a new NetTrip in createTrip and reset to null by
     * the handler when creating fails, so a retry creates again.
     */
    NetTrip trip;
    /**
     * The cover chosen in onActivityResult. When non-null it is sent with the save request and
     * always counts as an unsaved change.
     */
    SpotPreviewImage previewImage;
    private ImageView backView;
    private TextView completeView;
    private SimpleDraweeView coverView;
    private TextView titleView;
    private EditText nameEditor;
    private ImageView lockView;
    private TextView addCoverView;
    /**
     * The JSON array found under the cover's upload key in the save response's photo_map, passed
     * as the key argument to the photo URL requests.
     */
    private String photoMapJson;
    private LoadAnimationView loadingView;
    /**
     * Upper bounds handed to compressImageToPath for both upload paths in fetchTokenAndUpload.
     */
    private final int maxImageWidth = 1600;
    private final int maxImageHeight = 1600;
    private NetTripManager tripManager = null;
    /**
     * 0 is public and 2 is only-self-visible. The lock button toggles between just these two
     * values.
     */
    private int privacy =0;
    /**
     * Created while the activity is constructed, so its messages are handled on the main thread
     * even when handleTripError runs inside a network callback.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // what 1 is a failed create. Clearing trip keeps the screen in create mode for the
            // next tap.
            if (msg.what==1) {
                trip = null;
                ToastUtils.showToast(getApplicationContext(), R.string.create_trip_fail);
            }else if (msg.what==2) {
                trip.name = "";
                ToastUtils.showToast(getApplicationContext(), R.string.editor_trip_fail);
            }else if(msg.what==3){
                // arg1 is set by handleTripError: 1 for a create and 2 for an edit, so the same
                // rollback as messages 1 and 2 is applied before the hard-coded toast.
                if (msg.arg1==1) {
                    trip = null;
                }else {
                    trip.name = "";
                }
                ToastUtils.showToast(getApplicationContext(), "故事集名称太短了");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_trip);

        // Recomputed on every onCreate because these static fields depend on the current screen
        // density.
        coverWidth = Utility.dipToPx(this, 280);
        coverHeight = Utility.dipToPx(this, 158);

        // May be null, which selects create mode in initViews and in the complete handler.
        trip = getIntent().getParcelableExtra("trip");
        tripManager = new NetTripManager(this);

        // 初始化
        initViews();
    }

    private void initViews() {

        backView = (ImageView)findViewById(R.id.iv_new_tirp_back);
        nameEditor = (EditText)findViewById(R.id.et_new_trip_eidtor);
        lockView = (ImageView) findViewById(R.id.iv_new_trip_lock);
        coverView = (SimpleDraweeView) findViewById(R.id.iv_cover);
        completeView = (TextView) findViewById(R.id.tv_new_trip_complete);
        addCoverView = (TextView)findViewById(R.id.tv_add_cover);
        titleView = (TextView)findViewById(R.id.tv_title_name);
        loadingView = (LoadAnimationView) this.findViewById(R.id.layout_trip_loading_view);

        // Start with controls enabled and the loading view hidden.
        hideLoading();
        bindClickListeners();

        if (trip!=null) {
            Uri resoure = null;
            if (!TextUtils.isEmpty(trip.coverImage)) {
                resoure = ImageManager.getRemoteUri(trip.coverImage);
                ImageManager.displayImage(coverView, R.drawable.img_create_trip_default_cover, resoure, (int) CreateNewTripActivity.coverWidth, (int) CreateNewTripActivity.coverHeight, true);
            } else {
                resoure = Uri.parse("res://" + getPackageName() + "/" + R.drawable.img_create_trip_default_cover);
                ImageManager.displayImage(coverView, R.drawable.img_create_trip_default_cover, resoure, (int) CreateNewTripActivity.coverWidth, (int) CreateNewTripActivity.coverHeight, true);
            }
            nameEditor.setText(trip.name);
            if (!TextUtils.isEmpty(trip.name)) {
                // Puts the cursor after the existing name so typing continues at its end.
                nameEditor.setSelection(trip.name.length());
            }
            // Only value 2 shows the locked icon. privacy is then copied as-is, so any other
            // stored value reads as unlocked and becomes 0 on the first toggle.
            if (trip.privacySettings == 2) {
                lockView.setImageResource(R.drawable.img_trip_edit_locked);
            } else {
                lockView.setImageResource(R.drawable.img_trip_edit_unlock);
            }
            privacy = trip.privacySettings;
        }else{
            // Create mode uses a hard-coded title, starts as public and shows only the placeholder
            // cover.
            titleView .setText("创建故事集");
            lockView.setImageResource(R.drawable.img_trip_edit_unlock);
            privacy = 0;
            ImageManager.displayPlaceholder(coverView, R.drawable.img_create_trip_default_cover);
        }
    }

    private void bindClickListeners() {

        backView .setOnClickListener(this);
        completeView .setOnClickListener(this);
        addCoverView.setOnClickListener(this);
        lockView.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // Reports the click to the GrowingIO analytics agent before it is handled.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {

            case R.id.iv_new_tirp_back:
                finish();
                break;

            case R.id.iv_new_trip_lock:
                // Any value other than 0 switches to 0. For example, a trip loaded with privacy 1
                // becomes public on the first tap, and a second tap makes it 2.
                if (privacy ==0) {
                    privacy = 2;
                    lockView.setImageResource(R.drawable.img_trip_edit_locked);
                    ToastUtils.showToast(getApplicationContext(), R.string.trip_only_self_visible);
                }
                else {
                    privacy = 0;
                    lockView.setImageResource(R.drawable.img_trip_edit_unlock);
                    ToastUtils.showToast(getApplicationContext(), R.string.trip_public);
                }
                break;

            case R.id.tv_add_cover:
                showCoverOptions();
                break;

            case R.id.tv_new_trip_complete:
                // The trimmed text is used for every check, so "  a  " has length 1 and is
                // rejected as too short.
                String name = VdsAgent.trackEditTextSilent(nameEditor).toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(getApplicationContext(), R.string.trip_name_not_empty);
                } else if (name.length() < 2) {
                    ToastUtils.showToast(getApplicationContext(), R.string.toast_create_trip_name_too_short);
                } else if (name.length() > 30) {
                    ToastUtils.showToast(getApplicationContext(), R.string.toast_create_trip_name_illegality);
                } else if (loadingView.getVisibility() != View.VISIBLE) {
                    if (hasUnsavedChanges()) {
                        showLoading();
                        if (trip == null) {
                            createTrip();
                        } else {
                            updateTrip();
                        }
                    } else {
                        // Nothing changed in name, privacy or cover, so the user only gets a hint
                        // and no request is sent.
                        ToastUtils.showToast(getApplicationContext(), getString(R.string.storys_edit_tips));
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns null data, which leaves the current cover unchanged.
        if(data != null) {
            // 2001 is the request code used for the album picker in showCoverOptions. Only the
            // first returned image is used.
            if(requestCode == 2001) {  //照片管理返回
                ArrayList<Image> images = data.getParcelableArrayListExtra("cover_image_data");
                if(images != null && !images.isEmpty()) {
                    Image image = images.get(0);
                    previewImage = new SpotPreviewImage();
                    previewImage.setSurcePath(image.getPath());
                    // photoKey is the encoded source path. The upload key appends the current
                    // date, that key, the encoded current time and the file extension, for example
                    // "photo_d_<yyyy_MM_dd>_<photoKey><encodedTime>.jpg", so picking the same file
                    // twice gives different keys.
                    previewImage.setPhotoKey(EncodeUtils.encode(image.getPath()));
                    String qiNiuKey = "photo_d_" + Utility.formatDate(System.currentTimeMillis(), "yyyy_MM_dd")
                            + "_" + previewImage.getPhotoKey() + EncodeUtils.encode(String.valueOf(System.currentTimeMillis()))
                            + "." + Utility.getFileExtension(previewImage.getSurcePath());
                    previewImage.setQiNiuKey(qiNiuKey);
                    Uri resoure = null;
                    resoure = ImageManager.getFileUri(previewImage.getSurcePath());
                    ImageManager.displayImage(coverView, R.drawable.img_create_trip_default_cover,resoure,(int)CreateNewTripActivity.coverWidth,(int)CreateNewTripActivity.coverHeight,true);
                }
            }else{   //选择故事
                previewImage = data.getParcelableExtra("img");
                // An empty local path means the chosen cover only exists remotely, so its remote
                // URL is shown instead of a file URI.
                if (TextUtils.isEmpty(previewImage.getSurcePath())) {
                    Uri resoure = null;
                    resoure = ImageManager.getRemoteUri(previewImage.getRemoteUrl());
                    ImageManager.displayImage(coverView,R.drawable.img_create_trip_default_cover,resoure,(int)CreateNewTripActivity.coverWidth,(int)CreateNewTripActivity.coverHeight,true);
                }else{
                    Uri resoure = null;
                    resoure = ImageManager.getFileUri(previewImage.getSurcePath());
                    ImageManager.displayImage(coverView,R.drawable.img_create_trip_default_cover,resoure,(int)CreateNewTripActivity.coverWidth,(int)CreateNewTripActivity.coverHeight,true);
                }
            }
        }
    }

    /**
     * Changes the passed-in trip in place before sending, so the new name and privacy stay on it
     * even if saving fails.
     */
    private void updateTrip() {

        String name = VdsAgent.trackEditTextSilent(nameEditor).toString().trim();
        trip.name = name;
        trip.privacySettings = privacy;
        uploadTrip(trip, "eidtor");
    }

    /**
     * A new empty NetTrip is assigned right away, so the handler's reset to null on failure is
     * what restores create mode.
     */
    private void createTrip() {

        trip = new NetTrip();
        trip.privacySettings = privacy;
        trip.name = VdsAgent.trackEditTextSilent(nameEditor).toString().trim();
        uploadTrip(trip, "create");
    }

    /**
     * action is "create" or "eidtor" and only decides which rollback handleTripError asks the
     * handler for.
     */
    private void uploadTrip(final NetTrip netTrip, final String action) {

        // The chosen cover is passed along with the trip. The response's photo_map is then keyed
        // by the cover's upload key.
        tripManager.saveNetTrip(netTrip, previewImage, 1, new HttpTask.EventListener() {
            @Override
            public void onStart(int requestCode) {
            }

            @Override
            public void onReturnBytes(byte[] results, int requestCode, int id) {
            }

            @Override
            public void onReturnValues(String result, int requestCode, int id) {
                // An empty body, a non-zero status and unparsable JSON all end in handleTripError.
                // Only the first two are distinguished, with the JSON failure reported as status
                // -1.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        final JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.optInt("status");
                        if (status == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // On status 0 the server's returned values for cover, name, sync flag,
                            // id, privacy and creation date overwrite the local trip.
                            trip = netTrip;
                            trip.setCoverImage(data.optString("cover_image_s"));
                            trip.setName(data.optString("name"));
                            trip.setWifiSync(data.optBoolean("wifi_sync"));
                            trip.setId(data.optLong("id"));
                            trip.setPrivacySettings(data.optInt("privacy"));
                            // The creation date is an ISO string from the response and is stored
                            // as epoch milliseconds.
                            trip.setDateAdded(ISODateUtils.parse(data.optString("date_added")).getTime());
                            // Without a new cover the save is complete: the trip is handed to
                            // UploadManagerSpot and the screen closes with result 100.
                            if (previewImage==null) {
                                UploadManagerSpot.getInstance().setNetTrip(trip);
                                hideLoading();
                                setResult(100, new Intent());
                                finish();
                            }else{
                                UploadManagerSpot.getInstance().setNetTrip(trip);
                                JSONObject photo_map = jsonObject.optJSONObject("data").optJSONObject("photo_map");
                                // The lookup needs both a photo_map and a cover upload key.
                                // Otherwise photoMapJson keeps its previous value, null on a first
                                // save.
                                if (photo_map != null && !TextUtils.isEmpty(previewImage.getQiNiuKey())) {
                                    JSONArray array = photo_map
                                            .optJSONArray(previewImage.getQiNiuKey());
                                    photoMapJson = array != null ? array.toString() : null;
                                }

                                // A cover without a detail id, such as one from the album picker,
                                // still has to be uploaded. One that has a detail id already has a
                                // remote URL, which is used directly.
                                if (TextUtils.isEmpty(previewImage.getDetailId())) {
                                    // Moved to the UI thread before starting the token request.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchTokenAndUpload(previewImage.getSurcePath(), netTrip, photoMapJson);
                                        }

                                    });
                                }else{
                                    hideLoading();
                                    netTrip.setCoverImage(previewImage.getRemoteUrl());
                                    trip.setCoverImage(previewImage.getRemoteUrl());
                                    UploadManagerSpot.getInstance().setNetTrip(trip);
                                    setResult(100, new Intent());
                                    finish();
                                }
                            }
                        } else {
                            // A non-zero status is passed through so that handleTripError can
                            // single out 49999.
                            handleTripError(status, action);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handleTripError(-1, action);
                    }
                } else {
                    handleTripError(-1, action);
                }
            }

        });
    }

    /**
     * Returns the part after the last path separator, for example "/sdcard/DCIM/a.jpg" gives
     * "a.jpg", a path with no separator is returned whole, and a trailing separator gives an empty
     * string.
     */
    final String getFileName(String filePath) {
        int sep = filePath.lastIndexOf(File.separator);
        return sep >= 0?filePath.substring(sep + 1, filePath.length()):filePath;
    }

    /**
     * Posted through runOnUiThread so it can be called from any thread. It locks every input,
     * including back, while a save is running.
     */
    private void showLoading() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backView .setClickable(false);
                backView.setImageResource(R.drawable.btn_back_press);
                completeView .setClickable(false);
                nameEditor .setEnabled(false);
                lockView .setClickable(false);
                addCoverView .setClickable(false);
                loadingView.startLoading();
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from network callbacks and onDestroy as well as initViews, so the view changes are
     * posted to the UI thread.
     */
    final void hideLoading() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backView .setClickable(true);
                backView.setImageResource(R.drawable.back);
                completeView .setClickable(true);
                nameEditor .setEnabled(true);
                lockView .setClickable(true);
                addCoverView .setClickable(true);
                loadingView.stopLoading();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Re-enables the form first, then hands the rollback and toast to the handler.
     */
    private void handleTripError(int status, String action) {

        hideLoading();
        final String errorAction = action;
        // 49999 goes to message 3, with arg1 telling an edit (2) from a create (1).
        if (status == 49999) {
            Message message = Message.obtain();
            message.what = 3;
             if (errorAction.equalsIgnoreCase("eidtor")) {
                 message.arg1 = 2;
            }else{
                message.arg1 = 1;
            }
            handler.sendMessage(message);
        }else {
            // Any other status picks message 2 or 1 by action. An unrecognised action sends
            // nothing, and only the form is re-enabled.
            if (errorAction.equalsIgnoreCase("eidtor")){
                handler.sendEmptyMessage(2);
            }else if(errorAction.equalsIgnoreCase("create")){
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Stops the loading animation and restores the controls as the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
    }

    /**
     * path is the local cover file and key is the photoMapJson from the save response, which is
     * passed on to the photo URL requests.
     */
    private void fetchTokenAndUpload(final String path, final NetTrip netTrip, final String key) {
        // The token response decides the upload route. An empty or unparsable body leaves
        // isEnabled false, so the second route is taken.
        tripManager.getQiniuUploadToken(new HttpTask.EventListener() {

            @Override
            public void onStart(int requestCode) {

            }

            @Override
            public void onReturnBytes(byte[] results, int requestCode, int id) {

            }

            @Override
            public void onReturnValues(String result, int requestCode, int id) {

                boolean isEnabled = false;
                String token = null;
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        token = object.optString("token");
                        isEnabled = object.optBoolean("enabled");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // First route: upload the file to Qiniu with the returned token and previewImage's
                // upload key, then request the photo URL from the uploaded image's URL and its
                // pixel size.
                if(isEnabled) {
                    // If compression returns an empty path, the original file is uploaded
                    // unchanged.
                    String compressedPath = ImageUtility.compressImageToPath(path, getFileName(previewImage.getSurcePath()),
                            CreateNewTripActivity.this, maxImageWidth, maxImageHeight);
                    if(TextUtils.isEmpty(compressedPath)) {
                        compressedPath = path;
                    }

                    final String uploadPath = compressedPath;
                    ImageUtility.uploadToQiniu(uploadPath, token, previewImage.getQiNiuKey(), new UpCompletionHandler() {

                        @Override
                        public void complete(final String imgUrl, final ResponseInfo responseInfo, JSONObject jsonResponse) {
                            (new SimpleAsyncTask() {
                                // Stays null when the upload failed, so the trip keeps the cover
                                // it already had.
                                String uploadedUrl;

                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onPostExecute() {
                                    // Both netTrip and trip get the new URL, since trip may be a
                                    // different object from the netTrip captured here.
                                    if(!TextUtils.isEmpty(this.uploadedUrl)) {
                                        netTrip.coverImage = this.uploadedUrl;
                                        trip.coverImage = this.uploadedUrl;
                                    }

                                    // The local source path is always stored, whether or not the
                                    // upload succeeded, and the screen always closes with result
                                    // 100.
                                    netTrip.imagePath = previewImage.getSurcePath();
                                    UploadManagerSpot.getInstance().setNetTrip(trip);
                                    setResult(100, new Intent());
                                    finish();
                                }

                                @Override
                                public void doInBackground() {
                                    // Dimensions are read and the photo URL is requested only when
                                    // the upload succeeded. Otherwise uploadedUrl stays null and
                                    // the cover is left unchanged.
                                    if(responseInfo.isOK()) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // Reads only the image header, so the width and height are
                                        // known without loading the bitmap into memory.
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(uploadPath, options);
                                        this.uploadedUrl = ImageUtility.uploadPhotoGetPhotoUrl(imgUrl,
                                                getApplicationContext(), key, options.outWidth, options.outHeight);
                                    }

                                }
                            }).execute();
                        }
                    });
                } else {
                    (new SimpleAsyncTask() {
                        // Second route: compression and upload run in the background and return
                        // the cover URL directly.
                        String uploadedUrl;

                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onPostExecute() {
                            // Re-enables the form, then closes with result 100 whether or not a
                            // URL came back.
                            hideLoading();
                            if(!TextUtils.isEmpty(this.uploadedUrl)) {
                                netTrip.coverImage = this.uploadedUrl;
                            }

                            netTrip.imagePath = previewImage.getSurcePath();
                            trip.imagePath = previewImage.getSurcePath();
                            UploadManagerSpot.getInstance().setNetTrip(trip);
                            setResult(100, new Intent());
                            finish();
                        }

                        @Override
                        public void doInBackground() {
                            // Falls back to uploading the original file when compression returns
                            // an empty path.
                            String compressedPath = ImageUtility.compressImageToPath(path,
                                    getFileName(previewImage.getSurcePath()), CreateNewTripActivity.this,
                                    maxImageWidth, maxImageHeight);
                            if(TextUtils.isEmpty(compressedPath)) {
                                this.uploadedUrl = ImageUtility.uploadPhotoGetUrl(new File(path),
                                        CreateNewTripActivity.this, key);
                            } else {
                                this.uploadedUrl = ImageUtility.uploadPhotoGetUrl(new File(compressedPath),
                                        CreateNewTripActivity.this, key);
                            }

                        }
                    }).execute();
                }

            }
        }, 12);
    }
    /**
     * True in create mode, or when the trimmed name or privacy differs from the trip, or when any
     * cover was picked. trip.name must be non-null here in edit mode.
     */
    private boolean hasUnsavedChanges() {
        return trip == null || !trip.name.equals(VdsAgent.trackEditTextSilent(nameEditor).toString().trim())
                || privacy != trip.privacySettings
                || previewImage != null;
    }
    /**
     * Created once on first use and shown again on later taps.
     */
    private PopDialog popDialog = null;
    private void showCoverOptions() {
        if (popDialog == null){
            String[] arrays = new String[]{"从相册上传","从故事集中选择"};
            popDialog = new PopDialog(CreateNewTripActivity.this,arrays);
            popDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    VdsAgent.onItemClick(this, adapterView, view, i, l);
                    Intent intent;
                    // Position 0 opens the album picker with request code 2001 and position 1
                    // opens the story cover picker with request code 12, matching the two branches
                    // in onActivityResult.
                    switch (i){
                        case 0:
                            intent = new Intent(CreateNewTripActivity.this,PhotoManagerActivity.class);
                            intent.putExtra("key_from_Life_story",true);
                            startActivityForResult(intent, 2001);
                            popDialog.dismiss();
                            break;
                        case 1:
                            intent = new Intent(CreateNewTripActivity.this,SpotEditorAddCover.class);
                            // In edit mode the trip id is passed as a string so the picker can
                            // refer to this trip. In create mode no id is sent.
                            if (trip != null) {
                                intent.putExtra("tripid",String.valueOf(trip.id));
                            }
                            startActivityForResult(intent,12);
                            popDialog.dismiss();
                            break;
                        default:break;
                    }
                }
            });
        }
        popDialog.show();
    }
}
