/*
 * Lets a user complete their profile (avatar, name, gender, phone and self-introduction) before
 * continuing to a trip screen. onCreate loads the current user from UserCenter, reads the trip
 * extras and builds the views. Row clicks open editor activities, whose result codes 100, 101 and
 * 102 update the in-memory user in onActivityResult. The avatar goes through the camera or a
 * picker, then a crop into one cache file, then an upload. Gender and avatar requests report to
 * updateListener, which posts Messages to handler, and handler updates the views and the stored
 * user.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetUser;
import com.oblarel.sharepreferences.ImproveDataPreferences;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.CircleGifDraweeView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImproveUserDataActivity extends BaseActivity implements View.OnClickListener {
    // request code
    private final int requestNameEdit = 11;
    /**
     * Doubles as the action id of the gender network request, so the listener and handler can
     * recognise its reply.
     */
    private final int requestGenderEdit = 12;
    private final int requestPhoneEdit = 13;
    private final int requestSignatureEdit = 14;
    /**
     * Request code of the picker used below API 20; its result is routed to handlePickResult.
     */
    private static int requestPickImage = 506;
    /**
     * Request code of the crop started for a picked image; on RESULT_OK the cropped file is
     * previewed and uploaded.
     */
    private static int requestCropImage = 507;
    private final int requestCode15 = 15;
    private final int requestCode0 = 0;
    private final int requestCode1 = 1;
    private final int requestCodeNone = - 1;
    // view
    private CircleGifDraweeView avatarView;
    private TextView headerTipsView;
    private LinearLayout nameLayout;
    private TextView nameView;
    private LinearLayout sexLayout;
    private TextView sexView;
    private LinearLayout phoneLayout;
    private TextView phoneView;
    private LinearLayout introduceLayout;
    private TextView introduceView;
    private TextView enterButton;
    /**
     * Starts as the user's avatarNorm and is replaced by the local cache path after a successful
     * upload.
     */
    private String imagePath;
    private TextView maleText;
    private TextView femaleText;
    private PopDialog avatarDialog;
    private View sexChooseView;

    /**
     * In-memory copy of the current user that every edit writes to; it is saved back to UserCenter
     * only after a confirmed gender change.
     */
    private User user;
    private NetUserManager userManager;
    private ProgressDialog progressDialog;
    private String coupons;
    /**
     * Pixel size of 65dp, used to resize the local avatar preview after a crop.
     */
    private int avatarSize;

    /**
     * Created on the first call to showSexPopup and reused afterwards.
     */
    PopupWindow sexPopup;
    /**
     * Both ids default to 0 when the extra is missing, and openTrip acts only on values above 0.
     */
    private long tripId;
    private long trackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_improve_user_data);

        userManager = new NetUserManager(this);
        UserCenter center = UserCenter.getInstance(this);
        user = center.loadCurrentUser();
        // On the first visit the gender is blanked, so the profile counts as incomplete until the
        // user picks one here.
        if (ImproveDataPreferences.getInstance().getFirstIntoFlag()) {
            user.gender = "";
        }
        progressDialog = new ProgressDialog(this);
        imagePath = user.avatarNorm;
        // Extras are read before any view is built; the ids are used only later, when the enter
        // button is pressed.
        readIntentExtras();
        initViews();
        TCAgent.onEvent(this, getString(R.string.tc_label_improve_user_data));
        // Cleared after the check above, so later visits keep the stored gender.
        ImproveDataPreferences.getInstance().setFirstIntoFlag(false);
    }

    private void initViews() {
        // Converted once here so the crop previews in onActivityResult reuse the same size.
        avatarSize = Utility.dipToPx(getApplicationContext(), 65.0F);
        avatarView = (CircleGifDraweeView) findViewById(R.id.iv_user_header);
        headerTipsView = (TextView) findViewById(R.id.tv_header_tips);
        FrescoManager.loadUrl(user.avatarNorm)
                .placeholder(R.drawable.img_user_hader_impro).failureImage(R.drawable.img_user_hader_impro)
                .progressive(true).autoPlayAnimations(true)
                .into(avatarView);
        // An avatar counts as set only when avatarNorm is non-empty and does not contain
        // "avatars/default"; isProfileComplete and the upload handler apply the same test.
        if (!TextUtils.isEmpty(user.avatarNorm) && !user.avatarNorm.contains("avatars/default") ) {
            headerTipsView.setText(getString(R.string.have_header_tips));
        } else {
            headerTipsView.setText(getString(R.string.no_header_tips));
        }

        nameLayout = (LinearLayout) findViewById(R.id.layout_improve_name);
        nameView = (TextView) findViewById(R.id.tv_user_name);
        // Filled fields are shown in white; empty ones keep the layout's default text and colour.
        if (!TextUtils.isEmpty(user.name)) {
            nameView.setText(user.name);
            nameView.setTextColor(getResources().getColor(R.color.white));
        }

        sexLayout = (LinearLayout) findViewById(R.id.layout_improve_sex);
        sexView = (TextView) findViewById(R.id.tv_sex);
        if (!TextUtils.isEmpty(user.gender)) {
            sexView.setText(user.gender);
        }

        phoneLayout = (LinearLayout) findViewById(R.id.layout_improve_phone);
        phoneView = (TextView) findViewById(R.id.tv_phone_num);
        if (!TextUtils.isEmpty(user.phone)) {
            phoneView.setText(user.phone);
        }

        introduceLayout = (LinearLayout) findViewById(R.id.layout_improve_introduce);
        introduceView = (TextView) findViewById(R.id.tv_introduce_txt);
        if (!TextUtils.isEmpty(user.description)) {
            introduceView.setText(user.description);
            introduceView.setTextColor(getResources().getColor(R.color.white));
        }

        enterButton = (TextView) findViewById(R.id.tv_immediately_into);

        // The enter button looks active only for a complete profile; onActivityResult and handler
        // recompute this after each change.
        if (isProfileComplete()) {
            enterButton.setTextColor(getResources().getColor(R.color.white));
            enterButton.setBackgroundResource(R.drawable.btn_user_into_normal);
        }
        String[] items = new String[] {
                getString(R.string.btn_take_photo),
                getString(R.string.btn_upload_by_photos)
        };
        // The item order fixes the click positions: 0 takes a photo and 1 picks from the gallery,
        // as matched in bindListeners.
        avatarDialog = new PopDialog(this, getString(R.string.tv_change_avatar), items, true);
        // Must run before the preselection below, because maleText and femaleText are created by
        // initSexView.
        initSexView();
        if ("男".equals(sexView.getText())) {
            maleText.setSelected(true);
            femaleText.setSelected(false);
        } else if ("女".equals(sexView.getText())) {
            femaleText.setSelected(true);
            maleText.setSelected(false);
        }

        // Bound last, since the listeners reference every view set up above, including the popup's
        // text views.
        bindListeners();
    }

    /**
     * 为各个view绑定点击事件
     */
    private void bindListeners() {
        nameLayout.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        introduceLayout.setOnClickListener(this);
        enterButton.setOnClickListener(this);
        avatarDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        pickImage();
                        break;
                    default:
                        break;
                }
                avatarDialog.dismiss();
            }
        });
        maleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gender is set in user before the server answers; handler and updateListener
                // clear it again if the request fails.
                user.gender = "男";
                // The server receives "1" for male and "2" for female under the field name
                // "gender".
                updateGender("gender", "1");
                sexPopup.dismiss();
            }
        });
        femaleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user.gender = "女";
                updateGender("gender", "2");
                sexPopup.dismiss();
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        tripId = intent.getLongExtra("tripId", 0);
        // The track id arrives under the key "way"; openTrip forwards it as "trackId".
        trackId = intent.getLongExtra("way", 0);
        coupons = intent.getStringExtra("coupons");
    }

    /**
     * 启动该页面
     * @param context 原页面
     * @param tripId trip id
     */
    public static void start(Context context, long tripId, long trackId) {
        // All four starters write the same "tripId" and "way" keys, and only the WithCoupons
        // variants add "coupons".
        Intent intent = new Intent(context, ImproveUserDataActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("way", trackId);
        context.startActivity(intent);
    }

    /**
     * 启动该页面
     * @param context 启动页
     * @param coupons 带上的coupons
     */
    public static void startWithCoupons(Context context, long tripId, long trackId, String coupons) {
        Intent intent = new Intent(context, ImproveUserDataActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("way", trackId);
        intent.putExtra("coupons", coupons);
        context.startActivity(intent);
    }

    /**
     * 从fragment中启动该页面
     * @param fragment 启动的fragment
     */
    public static void startFromFragment(Fragment fragment, long tripId, long trackId) {
        Intent intent = new Intent(fragment.getActivity(), ImproveUserDataActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("way", trackId);
        fragment.startActivity(intent);
    }

    /**
     * 从fragment启动该页面
     * @param coupons 带上的coupons
     * @param fragment 启动fragment
     */
    public static void startFromFragmentWithCoupons(Fragment fragment, long tripId, long trackId, String coupons) {
        Intent intent = new Intent(fragment.getActivity(), ImproveUserDataActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("way", trackId);
        intent.putExtra("coupons", coupons);
        fragment.startActivity(intent);
    }

    private void finishToTrip() {
        openTrip();

        // The static reference to the login screen is finished only if it is still alive, and is
        // then nulled so a later call cannot finish it again.
        if (LoginActivity.currentActivity != null && ! LoginActivity.currentActivity.isFinishing()) {
            LoginActivity.currentActivity.finish();
            LoginActivity.currentActivity = null;
        }
        finish();
    }

    private void openTrip() {
        Intent intent = new Intent();
        // With tripId 0 no activity is started, so finishToTrip simply closes this screen.
        if (tripId > 0) {
            intent.setClass(this, BrowseTripActivity.class);
            intent.putExtra("tripId", tripId);
            // CLEAR_TOP brings an existing BrowseTripActivity back to the top, removing any
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (trackId > 0) {
                intent.putExtra("trackId", trackId);
            }
            startActivity(intent);
        }
    }

    /**
     * super is not called, so the back key does nothing and the enter button is the only way out.
     */
    @Override
    public void onBackPressed() {
        // 不允许back键返回
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first three branches match on resultCode rather than requestCode: each editor
        // reports its own code, e.g. the name editor returns 100 with "new_name".
        if (resultCode == 100) { // 修改user name
            if (data != null) {
                String newName = data.getStringExtra("new_name");
                nameView.setText(newName);
                user.name = newName;
                if (! TextUtils.isEmpty(user.name)) {
                    nameView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    // A name cleared in the editor is shown dimmed again.
                    nameView.setTextColor(getResources().getColor(R.color.color_99ffffff));
                }
                TCAgent.onEvent(this, getString(R.string.tc_event_click_improve_edit), getString(R.string.tc_lable_improve_edit_name));
            }
        } else if (resultCode == 101) { // 修改phone number
            if (data != null) {
                String phoneNum = data.getStringExtra("phone_num");
                phoneView.setText(phoneNum);
                user.phone = phoneNum;
                TCAgent.onEvent(this, getString(R.string.tc_event_click_improve_edit), getString(R.string.tc_lable_improve_edit_phone));
            }
        } else if (resultCode == 102) { // 修改个人介绍
            if (data != null) {
                String signature = data.getStringExtra("update_sign");
                introduceView.setText(signature);
                user.description = signature;
                if (! TextUtils.isEmpty(user.description)) {
                    introduceView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    introduceView.setTextColor(getResources().getColor(R.color.color_99ffffff));
                }
                TCAgent.onEvent(this, getString(R.string.tc_event_click_improve_edit), getString(R.string.tc_lable_improve_edit_inpro));
            }
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            cropAvatar();
        } else if (requestCode == 501 && resultCode == Activity.RESULT_OK) {
            String filePath = getAvatarUri().getPath();
            File file = new File(filePath);
            if (file.exists()) {
                FrescoManager.loadFile(filePath).failureImage(R.drawable.avatar).circle(true).resize(avatarSize, avatarSize)
                        .localThumbnailPreviews(true)
                        .into(avatarView);
                userManager.uploadAvatar(filePath, updateListener, 502);
            }
        } else if (requestCode == 505) {
            handlePickResult(data);
        } else if (requestCode == requestPickImage) {
            handlePickResult(data);
        } else if (requestCode == requestCropImage && resultCode == Activity.RESULT_OK) {
            String filePath = getAvatarUri().getPath();
            File file = new File(filePath);
            if (file.exists()) {
                FrescoManager.loadFile(filePath).failureImage(R.drawable.avatar).circle(true).resize(avatarSize, avatarSize)
                        .localThumbnailPreviews(true)
                        .into(avatarView);
                userManager.uploadAvatar(filePath, updateListener, 502);
            }
        }
        // Recomputed after every result, since any edit above can complete or empty a required
        // field.
        if (isProfileComplete()) {
            enterButton.setTextColor(getResources().getColor(R.color.white));
            enterButton.setBackgroundResource(R.drawable.btn_user_into_normal);
        } else {
            enterButton.setTextColor(getResources().getColor(R.color.color_99ffffff));
            enterButton.setBackgroundResource(R.drawable.btn_user_into);
        }
    }

    /**
     * 初始化性別选择popupwindow view
     */
    private void initSexView() {
        // Inflated without a parent, because the view is attached only when the popup shows it.
        sexChooseView = LayoutInflater.from(this).inflate(R.layout.personal_setting_sex_choose_view, null);
        maleText = (TextView) sexChooseView.findViewById(R.id.tvMale);
        femaleText = (TextView) sexChooseView.findViewById(R.id.tvFemale);
    }

    /**
     * 显示头像设置对话框
     */
    private void showAvatarDialog() {
        avatarDialog.show();
    }

    /**
     * 显示性别选择popupwindow
     */
    private void showSexPopup(View anchor) {
        if (sexPopup == null) {
            // The popup is focusable and touchable outside; a background drawable is set, which
            // older PopupWindow versions need before outside touches dismiss it.
            sexPopup = new PopupWindow(sexChooseView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            sexPopup.setBackgroundDrawable(new BitmapDrawable());
            sexPopup.setTouchable(true);
            sexPopup.setOutsideTouchable(true);
        }
        // Shown below the anchor, shifted 200dp right and 75dp up.
        sexPopup.showAsDropDown(anchor, DisplayUtils.dpToPx(this, 200.0F), - DisplayUtils.dpToPx(this, 75.0F));
    }

    /**
     * 更改用户信息：性别
     */
    private void updateGender(final String field, final String value) {
        // Sends one field and value to the server, tagged with requestGenderEdit so the handler
        // recognises the reply.
        userManager.changeUserProfile(field, value, updateListener, requestGenderEdit);
    }

    /**
     * Receives the Messages built in updateListener on the thread that created it: arg1 is the
     * action id, or -1 for a network failure, and arg2 is 1 for HTTP 200 and 0 otherwise.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissProgress();

            if (msg.arg1 == -1) {
                Utility.showToast(ImproveUserDataActivity.this, R.string.toast_error_network);
            } else if (msg.arg1 == requestGenderEdit) {
                // An HTTP 200 still needs "success" in the body before the gender is saved to
                // UserCenter and shown.
                if (msg.arg2 == 1) {
                    try {
                        JSONObject object = new JSONObject((String) msg.obj);
                        if (object.optBoolean("success")) {
                            UserCenter userCenter = UserCenter.getInstance(ImproveUserDataActivity.this);
                            userCenter.updateUser(user);
                            sexView.setText(user.gender);
                            if ("男".equals(sexView.getText())) {
                                maleText.setSelected(true);
                                femaleText.setSelected(false);
                            } else if ("女".equals(sexView.getText())) {
                                femaleText.setSelected(true);
                                maleText.setSelected(false);
                            }
                        } else {
                            // A rejected change restores the empty gender, so the profile stays
                            // incomplete.
                            user.gender = "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isProfileComplete()) {
                        enterButton.setTextColor(getResources().getColor(R.color.white));
                        enterButton.setBackgroundResource(R.drawable.btn_user_into_normal);
                    } else {
                        enterButton.setTextColor(getResources().getColor(R.color.color_99ffffff));
                        enterButton.setBackgroundResource(R.drawable.btn_user_into);
                    }
                } else if (msg.arg2 == 0) {
                    user.gender = "";
                }
            }
            else if (msg.arg1 == 502) {
                if (msg.arg2 == 0) {
                    Utility.showToast(getApplicationContext(), R.string.toast_upload_avatar_failed);
                } else {
                    // The crop always writes to the same URI, so its cached image is dropped
                    // first; otherwise the reload below could show the previous picture.
                    FrescoManager.clearMemoryCache(getAvatarUri());
                    String filePath = getAvatarUri().getPath();

                    // Parsed by BeanFactory in updateListener; the server URLs replace the user's
                    // avatar fields, which makes the avatar count as set.
                    NetUser netUser = (NetUser) (msg.obj);
                    imagePath = filePath;
                    user.avatarSmall = netUser.avatarSmall;
                    user.avatarNorm = netUser.avatarNorm;
                    // The NetUser field avatarLarger is copied into the User field avatarLarge.
                    user.avatarLarge = netUser.avatarLarger;
                    if (! TextUtils.isEmpty(user.avatarNorm) && ! user.avatarNorm.contains("avatars/default")) {
                        headerTipsView.setText(getString(R.string.have_header_tips));
                    } else {
                        headerTipsView.setText(getString(R.string.no_header_tips));
                    }
                    FrescoManager.loadFile(filePath)
                            .placeholder(R.drawable.avatar).failureImage(R.drawable.avatar)
                            .into(avatarView);
                    TCAgent.onEvent(ImproveUserDataActivity.this, getString(R.string.tc_event_click_improve_edit), getString(R.string.tc_lable_improve_update_header));
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_user_header:
                showAvatarDialog();
                break;
            case R.id.layout_improve_name:
                editName();
                break;
            case R.id.layout_improve_sex:
                showSexPopup(v);
                break;
            case R.id.layout_improve_phone:
                bindPhone();
                break;
            case R.id.layout_improve_introduce:
                editSignature();
                break;
            // Continues to the trip only with a complete profile; otherwise a toast prompts the
            // user.
            case R.id.tv_immediately_into:
                if (isProfileComplete()) {
                    TCAgent.onEvent(this, getString(R.string.tc_event_click_improve_tohome));
                    finishToTrip();
                } else {
                    ToastUtils.showToast(this, R.string.tips_into_user);
                }
                break;
            default:
                break;
        }
    }

    private HttpTask.EventListener updateListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int action) {
        }

        @Override
        public void onReturnValues(String data, int action, int event) {
            // Every network reply passes through here and is posted as a Message, so views are
            // touched only inside handler.
            Message msg = new Message();
            // Event 0 is a network failure: arg1 becomes -1, and for a gender change the pending
            // gender is cleared.
            if (event == 0) {
                msg.arg1 = -1;
                if (action == requestGenderEdit) {
                    user.gender = "";
                }
                handler.sendMessage(msg);
            } else {
                msg.arg1 = action;
                // For 502 obj is the parsed NetUser; for other actions it is the raw body on 200,
                // or Utility.parsePrompt's result otherwise. E.g. a gender reply with 200 gives
                // arg1 12, arg2 1.
                if (action == 502) {
                    if (event == 200) {
                        msg.obj = BeanFactory.parseUser(data);
                        msg.arg2 = 1;
                    } else {
                        msg.arg2 = 0;
                    }
                } else {
                    if (event == 200) {
                        msg.arg2 = 1;
                        msg.obj = data;
                    } else {
                        msg.arg2 = 0;
                        msg.obj = Utility.parsePrompt(data);
                    }
                }
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onReturnBytes(byte[] result, int action, int event) {
        }
    };

    // ////////////////////////////////////////////////////////////////////////////////
    // name
    // ////////////////////////////////////////////////////////////////////////////////
    private void editName() {
        Intent intent = new Intent(this, TextEditedActivity.class);
        // The editor identifies its reply by result code 100, which onActivityResult matches
        // instead of this request code.
        startActivityForResult(intent, requestNameEdit);
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // phone
    // ////////////////////////////////////////////////////////////////////////////////
    private void bindPhone() {
        Intent intent = new Intent(this, BindPhoneActivity.class);
        // The phone screen replies with result code 101 and "phone_num".
        startActivityForResult(intent, requestPhoneEdit);
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // signature
    // ////////////////////////////////////////////////////////////////////////////////
    private void editSignature() {
        Intent intent = new Intent(this, UpdateSignatureActivity.class);
        // The signature screen replies with result code 102 and "update_sign".
        startActivityForResult(intent, requestSignatureEdit);
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // other
    // ////////////////////////////////////////////////////////////////////////////////
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private boolean isProfileComplete() {
        // Requires an avatar other than the default, a name, and a gender that is neither empty
        // nor "0". E.g. an avatarNorm ending in "avatars/default.png" makes it false whatever else
        // is filled in.
        return ! TextUtils.isEmpty(user.avatarNorm) && ! TextUtils.isEmpty(user.name)
                && ! "0".equalsIgnoreCase(user.gender) && ! TextUtils.isEmpty(user.gender)
                && ! user.avatarNorm.contains("avatars/default");
    }

    /**
     * 根据uri取得图片的文件路径，必要时查询媒体库
     */
    private String getImagePath(Context context, Uri uri) {
        // A last segment with no separator is taken as a media id and looked up among external
        // images: ".../images/media/42" queries _id=42. A segment that contains a separator is
        // returned as the path itself.
        String segment = getLastPathSegment(uri);
        return ! segment.contains(File.separator)
                ? queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] {segment})
                : segment;
    }

    /**
     * 取uri最后一段路径，若路径中嵌套了content uri则取其最后一段
     */
    private String getLastPathSegment(Uri uri) {
        List<String> segments = uri.getPathSegments();
        for (String segment : segments) {
            if (! segment.startsWith("content://")) {
                continue;
            }
            List<String> innerSegments = Uri.parse(segment).getPathSegments();
            if (innerSegments.size() > 0) {
                return innerSegments.get(innerSegments.size() - 1);
            }
        }
        return segments.size() > 0 ? segments.get(segments.size() - 1) : null;
    }

    /**
     * Returns the "_data" column of the first matching row, or null when the URI is null or
     * nothing matches; the cursor is closed in finally, even when returning early.
     */
    public String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        if (uri != null) {
            String[] projection = {"_data"};
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * 选择照片 （调用系统接口）
     */
    private void pickImage() {
        // Below API 20 the legacy picker is used with request code 506; otherwise ACTION_PICK with
        // 505. A missing picker is ignored.
        if (Build.VERSION.SDK_INT < 20) {
            pickImageLegacy();
        } else {
            Intent pictureSelectionIntent = new Intent(Intent.ACTION_PICK);
            pictureSelectionIntent.setType("image/*");

            try {
                startActivityForResult(pictureSelectionIntent, 505);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * 选择照相后启动裁剪
     * @param data intent
     */
    private void handlePickResult(Intent data) {
        Uri source = null;
        File sourceFile = null;
        if (data != null) {
            source = data.getData();
            // A file URI's path is used directly; if no file exists there, the URI is resolved
            // through MediaStore, and an empty result stops the pick without a crop.
            if (source != null && !TextUtils.isEmpty(source.getPath())) {
                sourceFile = new File(source.getPath());
                if (! sourceFile.exists()) {
                    String filePath = getImagePath(this, source);
                    if (TextUtils.isEmpty(filePath)) return;
                    sourceFile = new File(filePath);
                }
                if (sourceFile.exists()) {
                    cropImage(Uri.fromFile(sourceFile));
                }
            }
        }
    }

    private void cropAvatar() {
        // Crops the captured photo to a 120 by 120 JPEG written back to the same cache file;
        // return-data false makes the cropper write a file instead of returning a bitmap.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(getAvatarUri(), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getAvatarUri());
        try {
            startActivityForResult(intent, 501);
        } catch (ActivityNotFoundException e) {
            // Without a crop activity the error is only logged and the photo is never uploaded.
            Log.e(ImproveUserDataActivity.class.getSimpleName(), "crop", e);
        }
    }

    private Uri getAvatarUri() {
        // One fixed file, avatar.jpg in the cache directory, serves as camera output, crop input
        // and output, preview source and upload file.
        return Uri.fromFile(new File(PathUtility.getCacheDir(), "avatar.jpg"));
    }

    private void takePhoto() {
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The camera writes the full image to the avatar cache file, and onActivityResult then
            // crops it under request code 500.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getAvatarUri());
            startActivityForResult(intent, 500);
        } catch (Exception e) {

            ToastUtils.showToast(this, R.string.open_camera_failed);
        }
    }


    private void pickImageLegacy() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // The result returns under requestPickImage (506), which onActivityResult sends to
        // handlePickResult like 505.
        startActivityForResult(intent, requestPickImage);
    }

    private void cropImage(Uri photo) {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photo, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        // The crop result goes to the shared cache file under requestCropImage; unlike cropAvatar,
        // no outputFormat extra is set.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getAvatarUri());
        try {
            startActivityForResult(intent, requestCropImage);
        } catch (Exception e) {
            Log.e(ImproveUserDataActivity.class.getSimpleName(), e.getMessage());
        }
    }
}
