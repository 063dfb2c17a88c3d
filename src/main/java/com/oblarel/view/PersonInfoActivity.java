/*
 * Screen where the current user views and edits profile data: avatar, name, phone, email, gender,
 * birthday, region and signature. It loads the stored User from UserCenter, shows its fields, and
 * opens sliding sub-panels, a popup or a date picker for editing. Each edit goes to NetUserManager
 * with a numeric task id; httpListener wraps every reply in a Message carrying that id, and
 * resultHandler applies the change to the shared user object, persists it with
 * UserCenter.updateUser and refreshes the labels. Avatar changes go through the camera or a
 * gallery pick, then a system crop, then an upload, with the crop output and the upload sharing
 * one cache file.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetUser;
import com.oblarel.net.bean.NetValues;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.RegexUtils;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.CircleGifDraweeView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends BaseActivity {
    private NetUserManager netUserManager;
    private EditText nameEdit;
    private EditText numberEdit;
    private TextView countryText;
    private EditText emailEdit;
    private EditText signEdit;
    private EditText codeEdit;
    private RelativeLayout currentNameLayout;
    private RelativeLayout numberLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout signLayout;
    private Button okButton;
    private CircleGifDraweeView avatarView;
    private TextView nameText;
    private TextView numberText;
    private TextView emailText;
    private TextView sexText;
    private TextView birthText;
    private TextView signText;
    private TextView regionText;
    private TextView currentNameText;
    private TextView countText;
    private Button getCodeButton;
    private TextView timerText;
    /**
     * Dial code used for the SMS request and the phone change. It starts as China in
     * initNumberBinder and is reset to China each time the number panel finishes sliding out.
     */
    private CountryCode selectedCountry;
    /**
     * Format string with one integer placeholder, filled with the remaining seconds of the SMS
     * countdown.
     */
    private String timerFormat;
    private UserCenter userCenter;
    /**
     * Same instance as this, kept so anonymous listeners and the handler can pass it as a Context.
     */
    private PersonInfoActivity activity;
    /**
     * Profile copy loaded in initViews. Editors write into it, and resultHandler persists it
     * through userCenter.updateUser after the server reports success.
     */
    private User user;
    private ProgressDialog progressDialog;
    private View sexChooseView;
    private TextView maleText;
    private TextView femaleText;
    /**
     * Built lazily on the first showSexPopup call and null until then. The gender option listeners
     * dismiss it, which is safe only because those options are reachable solely inside this popup.
     */
    PopupWindow sexPopup;
    /**
     * modeNormal and modeRegister both equal 1. The register layout is chosen by value 1.
     */
    private final int modeUnset = -1;
    private final int modeNormal = 1;
    private final int modeBind = 2;
    private final int countryRequestCode = 11;
    private final int modeNone = 0;
    private final int modeRegister = 1;
    /**
     * Read from the intent extra "mode" and falling back to defaultMode. The only check made on it
     * is equality with modeRegister.
     */
    private int mode = modeBind;
    private final int defaultMode = modeBind;
    private Calendar calendar;
    /**
     * Chooser with two rows: position 0 opens the camera and position 1 the gallery, matching the
     * switch in bindListeners.
     */
    private PopDialog avatarDialog;
    /**
     * Pixel size of 88dp. A freshly cropped local file is resized to it before it is shown.
     */
    private int avatarSize;

    /**
     * Name passed in by the intent. refreshUserInfo later replaces it with user.name.
     */
    private String userName = "";
    private String avatarUrl = "";
    private String originalAvatarUrl;

    /**
     * Request codes for the legacy gallery pick and for cropping a picked image. The camera path
     * uses the literals 500 and 501, and the newer gallery path uses 505.
     */
    private static int galleryRequestCode = 506;
    private static int cropRequestCode = 507;
    /**
     * Also serves as the HTTP task id of the username check, so resultHandler matches its reply by
     * this value.
     */
    private int nameRequestCode = 100;
    /**
     * Date shown in the birthday picker. The month is zero-based as in Calendar, so 6 means July.
     */
    private int year;
    private int month;
    private int day;
    private View nameSplitLine;
    private View emailSplitLine;

    /**
     * Set only after a server-confirmed change. onBackPressed reads it to decide whether to log an
     * analytics event.
     */
    private boolean infoChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        // Must run first, because initViews reads mode, userName and avatarUrl.
        readIntent();
        initViews();
        // Runs after initViews because the listeners reference objects created there, such as
        // avatarDialog, maleText and the split lines.
        bindListeners();
    }

    private void readIntent() {
        Intent intent = getIntent();
        // Missing extras leave mode at defaultMode and make both strings null. loadAvatar skips a
        // null URL.
        mode = intent.getIntExtra("mode", defaultMode);
        userName = intent.getStringExtra("user_name");
        avatarUrl = intent.getStringExtra("user_avatar_url");
        originalAvatarUrl = avatarUrl;
    }

    private void submitUserField(String field, String value) {
        // Every single-field profile change uses task id 2, so gender, birthday and signature
        // replies all land in the same resultHandler branch.
        netUserManager.changeUserProfile(field, value, httpListener, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled picker, camera or crop changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == countryRequestCode) { //country code
                    selectedCountry = (CountryCode) data.getSerializableExtra("extra_countrycode_key");
                    if (selectedCountry != null) {
                        String text = selectedCountry.getDisplayName();
                        countryText.setText(text);
                        // Dial code 86 caps the number at 11 characters, and any other country
                        // removes every filter so no length limit applies. The field is then
                        // cleared so the old number is not reused under the new rule.
                        if (selectedCountry.getDialCode().equals("86")) {
                            numberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                        } else {
                            numberEdit.setFilters(new InputFilter[]{});
                        }
                        numberEdit.setText("");
                    }
                } else if (requestCode == 401) {
                    // Underscores in the returned name become spaces. rl_region later sends back
                    // only the first space-separated word of user.regionName.
                    String name = data.getStringExtra("name").replace("_", " ");
                    String code = data.getStringExtra("code");

                    regionText.setText(name);

                    user.regionName = name;
                    user.regionCode = code;

                    // The label and the user fields change at once. saveRegion persists the user
                    // locally only when the server answers 200.
                    saveRegion(code);
                }
            }

            // These branches sit outside the data null check because camera and crop results are
            // read from the fixed cache file, not from the returned intent.
            if (requestCode == 500) {
                // 500: the camera wrote the photo into the cache file. Cropping it next writes the
                // crop back into that same file.
                startCameraCrop();
            } else if (requestCode == 501) {
                // 501 and cropRequestCode both mean a finished crop. The file is shown locally at
                // once, resized to avatarSize, and uploaded under task id 502.
                String filePath = getAvatarFileUri().getPath();
                if (new File(filePath).exists()) {
                    FrescoManager.loadFile(filePath)
                            .placeholder(R.drawable.avatar).autoPlayAnimations(true)
                            .resize(avatarSize, avatarSize).autoRotate(true).into(avatarView);
                    netUserManager.uploadAvatar(filePath, httpListener, 502);
                }
            } else if (requestCode == 505) {
                // 505 and galleryRequestCode (506) are picks from the two gallery paths. Both go
                // through the same image lookup and crop.
                cropFromIntent(data);
            } else if (requestCode == galleryRequestCode) {
                cropFromIntent(data);
            } else if (requestCode == cropRequestCode) {
                String filePath = getAvatarFileUri().getPath();
                if (new File(filePath).exists()) {
                    FrescoManager.loadFile(filePath)
                            .placeholder(R.drawable.avatar).autoPlayAnimations(true)
                            .resize(avatarSize, avatarSize).autoRotate(true).into(avatarView);
                    netUserManager.uploadAvatar(filePath, httpListener, 502);
                }
            }
        }
    }

    private void initViews() {
        // 88dp converted to pixels; for example, 264 px at a display density of 3.
        avatarSize = Utility.dipToPx(getApplicationContext(), 88);

        netUserManager = new NetUserManager(this);
        userCenter = UserCenter.getInstance(this);
        activity = this;

        // A missing stored user becomes an empty User, so later reads of its fields never
        // dereference null.
        user = userCenter.loadCurrentUser();
        if (user == null) {
            user = new User();
        }
        progressDialog = new ProgressDialog(this);
        okButton = (Button) findViewById(R.id.btnOK);

        avatarView = (CircleGifDraweeView) findViewById(R.id.ivAvatars);
        nameText = (TextView) findViewById(R.id.tv_name_show);
        numberText = (TextView) findViewById(R.id.tv_number_show);
        emailText = (TextView) findViewById(R.id.tv_email_show);
        sexText = (TextView) findViewById(R.id.tv_sex_show);
        birthText = (TextView) findViewById(R.id.tv_birth_show);
        signText = (TextView) findViewById(R.id.tv_sign_show);
        regionText = (TextView) findViewById(R.id.tv_region_show);

        nameText.setText(userName);
        loadAvatar(avatarUrl);

        calendar = Calendar.getInstance();
        // A stored birthday is split on dashes and used only when it has exactly three parts. For
        // example, "1995-07-20" gives year 1995, month 6 and day 20.
        String[] birthday = null;
        if (user != null && !TextUtils.isEmpty(user.birthday)) {
            birthday = user.birthday.split("-");
        }
        if (birthday != null && birthday.length == 3) {
            int year = 1990;
            int month = 0;
            int day = 1;

            try {
                year = Integer.parseInt(birthday[0]);
                // Calendar months are zero-based, so the stored month 07 becomes 6.
                month = Integer.parseInt(birthday[1]) - 1;
                day = Integer.parseInt(birthday[2]);
            } catch (NumberFormatException nfe) {
                Logger.e(nfe.toString());
            }

            // Only the date fields are set. The time of day stays at the moment getInstance ran.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
        } else {
            calendar.set(Calendar.YEAR, 1990);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        // Reading back normalizes the values, since Calendar is lenient by default. For example,
        // "2001-04-31" becomes May 1, so the picker starts on a real date.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Register mode hides back and shows OK. The other modes do the reverse.
        if (mode == modeRegister) {
            findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            // Outside register mode the intent's name overrides the stored one, and
            // refreshUserInfo then copies it back into userName.
            user.name = userName;
        }
        // Must come before refreshUserInfo, which marks the stored gender as selected on the
        // chooser's views.
        initSexChooser();
        refreshUserInfo();
        initNameEditor();
        initNumberBinder();
        initEmailBinder();
        initSignEditor();
        nameSplitLine = findViewById(R.id.nameSplitLine);
        emailSplitLine = findViewById(R.id.emailSplitLine);

        // The order of these labels fixes positions 0 and 1 in the avatarDialog item listener.
        String[] avatars = new String[]{getString(R.string.btn_take_photo), getString(R.string.btn_upload_by_photos)};
        avatarDialog = new PopDialog(this, getString(R.string.tv_change_avatar), avatars, true);
    }

    private void initSexChooser() {
        sexChooseView = LayoutInflater.from(activity)
                .inflate(R.layout.personal_setting_sex_choose_view, null);
        maleText = (TextView) sexChooseView.findViewById(R.id.tvMale);
        femaleText = (TextView) sexChooseView.findViewById(R.id.tvFemale);
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard first, so closing a panel does not leave it open over the main list.
        Utility.closeKeybordQiangZhi(nameText);
        // Closes only the first open editor in the order name, number, email, sign. The activity
        // itself finishes only when none is visible.
        if (currentNameLayout.getVisibility() == View.VISIBLE) {
            hideNameEditor();
        } else if (numberLayout.getVisibility() == View.VISIBLE) {
            hideNumberEditor();
        } else if (emailLayout.getVisibility() == View.VISIBLE) {
            hideEmailEditor();
        } else if (signLayout.getVisibility() == View.VISIBLE) {
            hideSignEditor();
        } else {
            super.onBackPressed();
        }
        // Once a change has succeeded, this runs on every back press, including presses that
        // merely close an editor, so one visit can log several events.
        if (infoChanged){
            if (modeRegister == mode) {
                TCAgent.onEvent(activity, getString(R.string.talking_data_person_info), getString(R.string.talking_data_person_info_reg));
            } else {
                TCAgent.onEvent(activity, getString(R.string.talking_data_person_info), getString(R.string.talking_data_person_info_normal));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer update views after destruction.
        if (smsTimer != null) {
            smsTimer.cancel();
            smsTimer = null;
        }
    }

    private void bindListeners() {
        // OK is shown only in register mode, where back is hidden. It behaves exactly like back.
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((RelativeLayout) findViewById(R.id.rl_avatar_container)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });

        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });

        findViewById(R.id.rl_name).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNameEditor();
            }
        });

        findViewById(R.id.rl_number).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNumberEditor();
            }
        });

        findViewById(R.id.rl_email).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showEmailEditor();
            }
        });

        findViewById(R.id.rl_region).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker receives the first space-separated word of the saved region, or a
                // fixed default when none is saved. Its result comes back under 401.
                Intent intent = new Intent(PersonInfoActivity.this, CountryChooseActivity.class);
                if (TextUtils.isEmpty(user.regionName)) {
                    intent.putExtra("name", "中国");
                } else {
                    intent.putExtra("name", user.regionName.split(" ")[0]);
                }

                startActivityForResult(intent, 401);

            }
        });

        findViewById(R.id.rl_sex).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSexPopup(v);
            }
        });

        findViewById(R.id.rl_birthday).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Managed dialog id 1: onCreateDialog builds the picker once, and onPrepareDialog
                // resyncs its date on every showing.
                showDialog(1);
            }
        });

        findViewById(R.id.rl_sign).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSignEditor();
            }
        });

        findViewById(R.id.et_name).setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A focused name field gets a 1dp line in the theme color. Losing focus restores a
                // 0.5dp line in the split-line color.
                nameSplitLine.setBackgroundResource(hasFocus ? R.color.themeColor : R.color.btSplitLineColor);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) nameSplitLine.getLayoutParams();
                lp.height = DisplayUtils.dpToPx(PersonInfoActivity.this, hasFocus ? 1f : 0.5f);
                nameSplitLine.setLayoutParams(lp);
            }
        });

        findViewById(R.id.et_email).setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                emailSplitLine.setBackgroundResource(hasFocus ? R.color.themeColor : R.color.btSplitLineColor);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) emailSplitLine.getLayoutParams();
                lp.height = DisplayUtils.dpToPx(PersonInfoActivity.this, hasFocus ? 1f : 0.5f);
                emailSplitLine.setLayoutParams(lp);
            }
        });

        maleText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label and the user object change before the server replies. This option
                // sends gender code "1" and the other sends "2", while the user keeps the label
                // text.
                sexText.setText("男");
                user.gender = "男";
                submitUserField("gender", "1");
                maleText.setSelected(true);
                femaleText.setSelected(false);
                sexPopup.dismiss();
            }
        });

        femaleText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sexText.setText("女");
                user.gender = "女";
                submitUserField("gender", "2");
                femaleText.setSelected(true);
                maleText.setSelected(false);
                sexPopup.dismiss();
            }
        });

        avatarDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openGalleryPicker();
                        break;
                    default:
                        break;
                }
                // Closed after every tap, including positions that match no case.
                avatarDialog.dismiss();
            }
        });
    }

    private void showAvatarDialog() {
        avatarDialog.show();
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = new DatePickerDialog(this, R.style.CustomerDialog, dateSetListener, year, month, day);
                ((DatePickerDialog) dialog).getDatePicker().setMaxDate(System.currentTimeMillis());
                break;

            default:
                break;
        }
        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
                ((DatePickerDialog) dialog).updateDate(year, month, day);
                break;
            default:
                break;
        }
    }

    private OnDateSetListener dateSetListener = new OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int aYear, int aMonth, int aDay) {
            // Stores the chosen date both in the picker fields and in calendar, which
            // updateBirthday formats.
            year = aYear;
            month = aMonth;
            day = aDay;

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            updateBirthday();
        }
    };

    private void updateBirthday() {
        // Formatted with a pattern taken from a string resource. The same string is shown, stored
        // in user and sent to the server.
        String bithday = Utility.formatDateWithPattern(calendar.getTimeInMillis(), getString(R.string.year_months_day2));
        birthText.setText(bithday);
        user.birthday = bithday;
        submitUserField("birthday", bithday);
    }

    private void showSexPopup(View anchor) {
        if (sexPopup == null) {
            // Focusable popup. A background drawable is set because, on older platform versions, a
            // PopupWindow closes on an outside touch only when it has one.
            sexPopup = new PopupWindow(sexChooseView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            sexPopup.setBackgroundDrawable(new BitmapDrawable());
            sexPopup.setTouchable(true);
            sexPopup.setOutsideTouchable(true);
        }
        // Offset 188dp to the right of the tapped row and pulled 75dp up over it.
        sexPopup.showAsDropDown(anchor, DisplayUtils.dpToPx(this, 188f), -DisplayUtils.dpToPx(this, 75f));
    }

    private void slideInView(final View view) {
        // Made visible before the animation starts, so the slide-in is drawn.
        view.setVisibility(View.VISIBLE);
        Animation slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_in);
        slideInAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        view.startAnimation(slideInAnimation);
    }

    private void slideOutView(View view, AnimationListener listener) {
        // Does nothing for a view that is not visible, so the listener's clean-up does not run
        // then. This lets callers close any editor without checking first.
        if (view.getVisibility() == View.VISIBLE) {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_exit);
            slideOutAnimation.setAnimationListener(listener);

            view.startAnimation(slideOutAnimation);
            // Hidden right after the animation starts rather than at its end, so visibility checks
            // in onBackPressed see the panel closed at once.
            view.setVisibility(View.GONE);
        }
    }

    private void loadAvatar(String url) {
        // An empty or null URL leaves whatever the view already shows.
        if (!TextUtils.isEmpty(url)) {
            FrescoManager.loadUrl(url).placeholder(R.drawable.avatar).autoPlayAnimations(true).into(avatarView);
        }
    }

    private void refreshUserInfo() {
        // Re-syncs userName with user.name and fills every label, showing placeholder text for
        // empty fields.
        userName = user.name;
        nameText.setText(TextUtils.isEmpty(user.name) ? "未填写" : user.name);
        numberText.setText(TextUtils.isEmpty(user.phone) ? "未填写" : user.phone);
        refreshEmailText();
        sexText.setText(TextUtils.isEmpty(user.gender) ? "未填写" : user.gender);
        // Selection is changed only for the two known gender labels. The placeholder text leaves
        // the chooser untouched.
        if ("男".equals(sexText.getText())) {
            maleText.setSelected(true);
            femaleText.setSelected(false);
        } else if ("女".equals(sexText.getText())) {
            femaleText.setSelected(true);
            maleText.setSelected(false);
        }
        birthText.setText(TextUtils.isEmpty(user.birthday) ? "未填写" : user.birthday);
        signText.setText(TextUtils.isEmpty(user.description) ? "未填写" : user.description);
        regionText.setText(!TextUtils.isEmpty(user.regionName) ? user.regionName : "未填写");
    }

    private void refreshEmailText() {
        // Three states: no address, an unverified address, or the address itself once verified.
        String emailText = "";
        if (TextUtils.isEmpty(user.email)) {
            emailText = "未绑定";
        } else {
            if (user.emailVerified) {
                emailText = user.email;
            } else {
                emailText = "未验证";
            }
        }
        this.emailText.setText(emailText);
    }

    private void initNameEditor() {
        currentNameLayout = (RelativeLayout) findViewById(R.id.rl_current_name);
        nameEdit = (EditText) findViewById(R.id.et_name);
        currentNameText = (TextView) findViewById(R.id.tv_current_name_show);
        currentNameText.setText(userName);


        findViewById(R.id.btnBackName).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnOKName).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveName();

            }
        });
    }

    private void saveName() {
        // Only emptiness is checked here. The server check runs under nameRequestCode, and
        // resultHandler applies the new name only when the reply body is exactly "{}".
        String newUserName = nameEdit.getText().toString();
        if (TextUtils.isEmpty(newUserName)) {
            Utility.showToastText(activity, "请输入新用户名");
        } else {
            showProgress();
            netUserManager.checkUsername(newUserName, httpListener, nameRequestCode);
        }
    }

    private void showNameEditor() {
        currentNameText.setText(user.name);
        slideInView(currentNameLayout);
    }

    private void hideNameEditor() {
        slideOutView(currentNameLayout, new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleared only after the slide-out ends, so the reply handler can still read the
                // typed name before hiding the panel.
                nameEdit.setText("");

            }
        });
    }

    private void initNumberBinder() {
        numberLayout = (RelativeLayout) findViewById(R.id.rl_bind_number);
        countryText = (TextView) findViewById(R.id.tv_country_show);
        numberEdit = (EditText) findViewById(R.id.et_number);
        getCodeButton = (Button) findViewById(R.id.btn_get_code);
        codeEdit = (EditText) findViewById(R.id.et_number_code);
        timerText = (TextView) findViewById(R.id.tv_timer);

        timerFormat = getResources().getString(R.string.get_mespin_timer);
        // China is the starting country, matching the 11-character rule that getPhoneNumber
        // applies.
        selectedCountry = Utility.getChinaCountryCode();

        findViewById(R.id.btnBackNumber).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.rl_country).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, CountryActivity.class);
                // The chosen CountryCode returns under countryRequestCode and is handled in
                // onActivityResult.
                startActivityForResult(intent, countryRequestCode);
            }
        });

        getCodeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestSmsCode();
            }
        });

        findViewById(R.id.btnOKNumber).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submitSmsCode();
            }
        });
    }

    private void requestSmsCode() {
        // Disabled while the number is checked and enabled again on both paths.
        getCodeButton.setEnabled(false);
        String countryCode = selectedCountry.getDialCode();
        String phoneNumber = getPhoneNumber();
        if (phoneNumber == null) {

            getCodeButton.setEnabled(true);
        } else {
            // Cancelling before start makes a second request restart the countdown at 60 seconds
            // instead of ignoring it.
            smsTimer.cancel();
            smsTimer.start();

            // Showing the timer hides the get-code button, so no new request is possible until the
            // countdown ends or the send fails.
            setSmsTimerVisible(true);
            getCodeButton.setEnabled(true);
            // Task 200. The reply only stops the countdown when the send is refused.
            netUserManager.sendMobileMessageCode(countryCode, phoneNumber, httpListener, 200);
        }
    }

    private void submitSmsCode() {
        String countryCode = selectedCountry.getDialCode();
        String country = selectedCountry.getCountry();
        String phoneNumber = getPhoneNumber();
        if (phoneNumber == null) {
            return;
        } else {
            // The code is required only to be non-empty. The server checks it under task 201.
            String smsCode = codeEdit.getText().toString();
            if (TextUtils.isEmpty(smsCode)) {
                Utility.showToastText(activity, "请输入手机中的验证码");
            } else {
                showProgress();
                netUserManager.changeMobile(countryCode, country, phoneNumber, smsCode, httpListener, 201);
            }
        }
    }

    /**
     * Counts down 60 seconds with a tick every second. When it finishes it shows 0 and brings back
     * the get-code button.
     */
    private CountDownTimer smsTimer = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            updateTimerText(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            updateTimerText(0);
            setSmsTimerVisible(false);
        }
    };

    private void updateTimerText(long millisUntilFinished) {
        // Integer division drops the fraction; for example, 59400 ms shows 59. Negative input is
        // clamped to 0.
        int seconds = (int) (millisUntilFinished / 1000);
        if (seconds < 0) {
            seconds = 0;
        }
        timerText.setText(String.format(timerFormat, seconds));
    }

    private void setSmsTimerVisible(boolean visible) {
        // The timer and the get-code button are always shown one at a time.
        int timerVisiblity = visible ? View.VISIBLE : View.GONE;
        int codeVisiblity = !visible ? View.VISIBLE : View.GONE;
        timerText.setVisibility(timerVisiblity);
        getCodeButton.setVisibility(codeVisiblity);
    }

    private String getPhoneNumber() {
        String phoneNumber = numberEdit.getText().toString();
        // Returns null, after a toast, for an empty field, or when the country label equals the
        // China resource string and the length is not 11. For example, a 10-digit number under
        // that label returns null.
        if (phoneNumber.length() > 0) {
            if (countryText.getText().toString().equals(getResources().getString(R.string.china_phone_num))) {
                if (phoneNumber.length() != 11) {
                    Utility.showToast(this, R.string.phone_number_error);
                    phoneNumber = null;
                }
            }
        } else {
            Utility.showToast(this, R.string.phone_number_empty);
            phoneNumber = null;
        }

        return phoneNumber;
    }

    private void showNumberEditor() {
        if (user != null) {
            // The title depends on whether a phone is already saved: bind when none is saved,
            // change otherwise.
            if (TextUtils.isEmpty(user.phone)) {
                ((TextView) findViewById(R.id.tvTitleNumber)).setText("绑定手机号");
            } else {
                ((TextView) findViewById(R.id.tvTitleNumber)).setText("修改手机号");
            }
        }

        slideInView(numberLayout);
    }

    private void hideNumberEditor() {
        slideOutView(numberLayout, new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the typed number and code once the editor has slid out. The country
                // label, selectedCountry and the number length limit are reset to China.
                countryText.setText("中国");
                selectedCountry = Utility.getChinaCountryCode();
                numberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                numberEdit.setText("");
                codeEdit.setText("");
                // Restores the button text, which the countdown never changes.
                getCodeButton.setText("获取验证码");
            }
        });
    }

    private void initEmailBinder() {
        emailLayout = (RelativeLayout) findViewById(R.id.rl_bind_email);
        emailEdit = (EditText) findViewById(R.id.et_email);

        findViewById(R.id.btnBackEmail).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnOKEmail).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
    }


    private void sendEmailVerify() {
        // Task 300 checks the saved address. The reply toggles emailVerified and which description
        // line is visible.
        netUserManager.checkEmail(user.email, httpListener, 300);
    }

    private void submitEmail() {
        String email = emailEdit.getText().toString();
        // The address must be non-empty and pass RegexUtils.isEmail before the change request
        // (task 301) is sent.
        if (TextUtils.isEmpty(email)) {
            Utility.showToastText(activity, "邮箱不能为空");
        } else if (!RegexUtils.isEmail(email)) {
            Utility.showToastText(activity, "邮箱地址输入有误");
        } else {
            showProgress();
            netUserManager.changeEmail(email, httpListener, 301);
        }
    }

    private void showEmailEditor() {
        // With no saved address the panel uses the bind title and description. Otherwise it shows
        // the change variant, prefills the address and checks it at once.
        if (TextUtils.isEmpty(user.email)) {
            ((TextView) findViewById(R.id.tvTitleEmail)).setText("绑定邮箱");
            findViewById(R.id.tv_email_des_bind).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_email_des_modify).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(R.id.tvTitleEmail)).setText("修改邮箱");
            findViewById(R.id.tv_email_des_bind).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_email_des_modify).setVisibility(View.VISIBLE);
            emailEdit.setText(user.email);
            sendEmailVerify();
        }
        slideInView(emailLayout);
    }

    private void hideEmailEditor() {
        slideOutView(emailLayout, new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailEdit.setText("");
            }
        });
    }

    private void initSignEditor() {
        signLayout = (RelativeLayout) findViewById(R.id.rl_bind_sign);
        signEdit = (EditText) findViewById(R.id.et_sign);
        countText = (TextView) findViewById(R.id.tv_count);

        InputFilter[] filters = new InputFilter[1];
        // Caps the signature at 300 characters and shows a toast when input is cut.
        filters[0] = new SignInputFilter(300);

        signEdit.setFilters(filters);

        // Prefilled with the cursor at the end. showSignEditor sets the text again each time the
        // panel opens.
        if (!TextUtils.isEmpty(user.description)) {
            signEdit.setText(user.description);
            signEdit.setSelection(user.description.length());
        }

        findViewById(R.id.btnBackSign).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnOKSign).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String signText = signEdit.getText().toString();
                // The description is written into user before the empty check and before the
                // server replies.
                user.description = signText;
                if (TextUtils.isEmpty(signText)) {
                    Utility.showToastText(activity, "个性签名不能为空");
                } else {
                    showProgress();
                    // Sent with task id 2. On success the shared branch in resultHandler closes
                    // this panel.
                    submitUserField("user_desc", signText);
                }
            }
        });

        signEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.toString().length();
                // Live counter; for example, 42 characters shows "42/300".
                countText.setText(length + "/300");

                // The filter stops the text from passing 300 characters, so this only moves the
                // cursor to the end once the limit is reached.
                if (length >= 300) {
                    signEdit.setSelection(300);
                }

            }
        });
    }

    private void showSignEditor() {
        slideInView(signLayout);
        // user.description may be null, so the cursor is placed by the field's own length.
        signEdit.setText(user.description);
        signEdit.setSelection(signEdit.getText().length());
        // Moves focus to the signature field after the text and cursor are set.
        Utility.getFocus(signEdit);
    }

    private void hideSignEditor() {
        slideOutView(signLayout, new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                signEdit.setText("");
            }
        });
    }

    private void showProgress() {
        // Guarded so overlapping requests do not show the dialog twice, and so hiding is harmless
        // when nothing is showing.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there. httpListener
     * funnels every reply here, which keeps view updates on that thread. arg1 holds the task id,
     * arg2 is 1 for HTTP 200 and 0 otherwise.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Any reply, success or failure, closes the progress dialog.
            hideProgress();
            // -1 marks a reply with result code 0. No task uses that id, so none of the branches
            // below match it.
            if (msg.arg1 == -1) {
                Utility.showToast(activity, R.string.toast_error_network);
            }
            if (msg.arg1 == 2) {
                if (msg.arg2 == 1) {
                    String jsonString = (String) msg.obj;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Success needs a JSON body whose "success" field is true. Any other body
                        // changes nothing and shows no toast.
                        if (jsonObject.optBoolean("success")) {
                            userCenter.updateUser(user);
                            refreshUserInfo();

                            // Harmless for gender or birthday replies: slideOutView skips a panel
                            // that is not visible.
                            hideSignEditor();
                            infoChanged = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (!TextUtils.isEmpty((String) msg.obj)) {
                    Utility.showToastText(activity, (String) msg.obj);
                }
            }

            if (msg.arg1 == nameRequestCode) {
                String prompt = (String) msg.obj;
                if (msg.arg2 == 1) {
                    if ("{}".equals(prompt)) {
                        // Read before hideNameEditor, whose animation end clears the field.
                        user.name = nameEdit.getText().toString();
                        nameText.setText(user.name);
                        hideNameEditor();
                        userCenter.updateUser(user);
                        Utility.showToastText(activity, "用户名修改成功");
                        infoChanged = true;
                    }
                } else {
                    if (!TextUtils.isEmpty(prompt)) {
                        Utility.showToastText(activity, prompt);
                    }
                }
            }

            if (msg.arg1 == 300) {
                String prompt = (String) msg.obj;
                if (msg.arg2 == 1) {
                    // An empty JSON object marks the address unverified and shows the change
                    // description. An error prompt instead marks it verified and shows the bind
                    // description.
                    if ("{}".equals(prompt)) {
                        user.emailVerified = false;
                        refreshEmailText();
                        userCenter.updateUser(user);
                        findViewById(R.id.tv_email_des_bind).setVisibility(View.INVISIBLE);
                        findViewById(R.id.tv_email_des_modify).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!TextUtils.isEmpty(prompt)) {
                        findViewById(R.id.tv_email_des_bind).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_email_des_modify).setVisibility(View.INVISIBLE);
                        user.emailVerified = true;
                        userCenter.updateUser(user);
                        refreshEmailText();
                    }
                }
            }

            if (msg.arg1 == 301) {
                String jsonString = (String) msg.obj;

                if (msg.arg2 == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        if (jsonObject != null && jsonObject.optBoolean("success")) {

                            // Read before hideEmailEditor clears the field. A new address always
                            // starts unverified until the mailed link is used.
                            user.email = emailEdit.getText().toString();
                            user.emailVerified = false;
                            refreshEmailText();
                            hideEmailEditor();
                            userCenter.updateUser(user);
                            infoChanged = true;
                            Utility.showToastText(activity, "验证邮箱已发送，请前往邮箱进行验证");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!TextUtils.isEmpty(jsonString)) {
                        Utility.showToastText(activity, jsonString);
                    }
                }
            }

            if (msg.arg1 == 200) {
                String jsonString = (String) msg.obj;
                if (msg.arg2 == 1) {
                    NetValues values = Utility.parseNetValues(jsonString);
                    // Success needs no action because the countdown is already running. A refusal
                    // with a message stops it and brings back the get-code button.
                    if (values.isOK()) {

                    } else {
                        Object msgString = values.getMsg();
                        String messageString = msgString == null ? null : msgString.toString();
                        if (messageString != null && messageString.length() > 0) {
                            Utility.showToastText(activity, messageString);
                            smsTimer.cancel();
                            setSmsTimerVisible(false);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(jsonString)) {
                        Utility.showToastText(activity, jsonString);
                    }

                    // Any non-200 reply stops the countdown, even when there is no prompt to show.
                    smsTimer.cancel();
                    setSmsTimerVisible(false);
                }
            }

            if (msg.arg1 == 201) {
                String jsonString = (String) msg.obj;

                if (msg.arg2 == 1) {

                    // Stores the number as typed, without the dial code. It is read before
                    // hideNumberEditor clears the field.
                    user.phone = numberEdit.getText().toString();
                    userCenter.updateUser(user);
                    numberText.setText(user.phone);
                    refreshUserInfo();
                    hideNumberEditor();
                    infoChanged = true;
                } else {
                    if (!TextUtils.isEmpty(jsonString)) {
                        Utility.showToastText(activity, jsonString);
                    }
                }
            }

            if (msg.arg1 == 502) {
                if (msg.arg2 == 0) {
                    Utility.showToast(getApplicationContext(), R.string.toast_upload_avatar_failed);
                } else {
                    Utility.showToastText(getApplicationContext(), "上传成功");
                    // The upload reuses the fixed avatar.jpg path, so its memory-cached image is
                    // dropped; otherwise later loads of that path could show the previous picture.
                    FrescoManager.clearMemoryCache(getAvatarFileUri());
                    String path = getAvatarFileUri().getPath();
                    NetUser netUser = (NetUser) msg.obj;
                    Intent intent = new Intent();
                    intent.putExtra("image_path", path);
                    intent.putExtra("user_avatar", (Parcelable) netUser);
                    // Only sets the result. The caller receives the local path and the parsed user
                    // when this activity finishes.
                    setResult(Activity.RESULT_OK, intent);
                }
            }
        }
    };

    private HttpTask.EventListener httpListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int whatTask) {

        }

        @Override
        public void onReturnValues(String result, int whatTask, int resultCode) {
            Message msg = new Message();
            // Result code 0 is reported as a network error, with no task id or body.
            if (resultCode == 0) {
                msg.arg1 = -1;
                resultHandler.sendMessage(msg);
            } else {
                msg.arg1 = whatTask;
                // Upload replies carry the user parsed by BeanFactory instead of the raw body, and
                // carry no prompt on failure.
                if (whatTask == 502) {
                    if (resultCode != 200) {
                        msg.arg2 = 0;
                    } else {
                        msg.obj = BeanFactory.parseUser(result);
                        msg.arg2 = 1;
                    }
                } else if (resultCode == 200) {
                    msg.arg2 = 1;
                    msg.obj = result;
                } else {
                    msg.arg2 = 0;
                    // Other non-200 replies carry the prompt extracted by Utility.parsePrompt,
                    // which the branches show when it is non-empty.
                    msg.obj = Utility.parsePrompt(result);
                }

                resultHandler.sendMessage(msg);
            }

        }

        @Override
        public void onReturnBytes(byte[] data, int whattask, int resultCode) {

        }
    };

    private void saveRegion(String code) {
        // Task 12 uses its own listener instead of resultHandler, so no progress dialog or toast
        // is involved. On a non-200 reply the new region stays on screen but is not persisted.
        netUserManager.iAmHereSite(code, new HttpTask.EventListener() {
            @Override
            public void onStart(int whattask) {

            }

            @Override
            public void onReturnValues(String result, int whattask, int resultCode) {

                if (resultCode == 200) {
                    userCenter.updateUser(user);
                }
            }

            @Override
            public void onReturnBytes(byte[] data, int whattask, int resultCode) {

            }
        }, 12);
    }

    private String getImagePathFromUri(Context context, Uri photoUri) {
        // The MediaStore row id is the last path segment. Its _data column gives the file path.
        String id = getUriLastSegment(photoUri);
        return queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{id});
    }

    // Last path segment, looking first inside any nested content:// segment
    private String getUriLastSegment(Uri uri) {
        List<String> segments = uri.getPathSegments();
        for (String segment : segments) {
            if (!segment.startsWith("content://"))
                continue;

            List<String> innerSegments = Uri.parse(segment).getPathSegments();
            if (innerSegments.size() > 0)
                return innerSegments.get(innerSegments.size() - 1);
        }

        return segments.size() > 0 ? segments.get(segments.size() - 1) : null;
    }

    public String queryDataColumn(Context context, Uri uri, String selection,
                                  String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            if (uri != null) {
                cursor = context.getContentResolver().query(uri, projection,
                        selection, selectionArgs, null);
                // Only the first matching row is read. No query result or no rows gives null.
                if (cursor != null && cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndexOrThrow(column);
                    return cursor.getString(columnIndex);
                }
            }
        } finally {
            // Runs on every path, including the early return, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private void openGalleryPicker() {
        // Below API 20 the legacy picker returns under galleryRequestCode; newer versions use 505.
        // Both results go to cropFromIntent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            openGalleryLegacy();
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            try {
                // With no app to handle the pick, the exception is swallowed and the tap does
                // nothing.
                startActivityForResult(intent, 505);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    private void cropFromIntent(Intent data) {
        if (data != null) {
            Uri selectedImage = data.getData();
            File imageFile = new File(selectedImage.getPath());
            if (!imageFile.exists()) {
                String srcPath = getImagePathFromUri(activity, selectedImage);
                if (!TextUtils.isEmpty(srcPath)) {
                    imageFile = new File(srcPath);
                }
            }
            if (imageFile.exists()) {
                startCropUri(Uri.fromFile(imageFile));
            }
        }
    }

    private void startCameraCrop() {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Crops the camera photo in place: input and EXTRA_OUTPUT are the same cache file. The
        // 120x120 JPEG result returns under 501.
        intent.setDataAndType(getAvatarFileUri(), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getAvatarFileUri());

        startActivityForResult(intent, 501);
    }

    private Uri getAvatarFileUri() {
        // One fixed file in the cache directory serves as camera output, crop output, upload
        // source and cache-clear key, so each new avatar overwrites the previous one.
        return Uri.fromFile(new File(PathUtility.getCacheDir(), "avatar.jpg"));
    }

    private void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT set, the photo is read back from the file, so the result branch
            // does not need the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getAvatarFileUri());

            startActivityForResult(intent, 500);
        } catch (Exception e) {
            ToastUtils.showToast(this, R.string.open_camera_failed);
        }
    }

    /**
     * Length filter that shows a toast when input does not fit and never splits a surrogate pair
     * at the cut.
     */
    class SignInputFilter implements InputFilter {
        private final int maxLength;

        public SignInputFilter(int max) {
            maxLength = max;
        }

        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            // Room left is the maximum minus the characters that remain after the replaced range.
            // For example, max 300 with 298 characters in dest and nothing replaced leaves keep =
            // 2, so typing "abcd" shows the toast and keeps "ab".
            int keep = maxLength - (dest.length() - (dend - dstart));
            // The limit toast shows when the input does not wholly fit in the room left.
            if ((keep < end - start) && !isFinishing()) {
                ToastUtils.showToast(PersonInfoActivity.this, "个人介绍不能超过 " + maxLength + " 个字");
            }
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                // Returning null accepts the source unchanged; returning "" rejects it.
                return null; // keep original
            } else {
                // keep becomes an end index into source. If the last kept char is a high
                // surrogate, the cut moves back one. For example, with keep 1 and an emoji pair at
                // start 0, keep drops to 0 and nothing is inserted.
                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }


    }

    private void openGalleryLegacy() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, galleryRequestCode);
    }

    private void startCropUri(Uri uri) {
        // Same crop request as startCameraCrop but without the format and face-detection extras.
        // The result returns under cropRequestCode and overwrites the cache file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getAvatarFileUri());

        startActivityForResult(intent, cropRequestCode);
    }
}
