/*
 * Builds the settings screen and adapts it to whether a user is stored locally. In onResume it
 * asks the server whether the account has a usable password, and it hides or shows the personal
 * rows. Each row's click listener opens another screen, with the rating, cache-clearing and
 * update-check rows doing their own work instead. Network replies come back through eventListener,
 * which packs them into Messages for messageHandler; the handler updates the password label or
 * shows the update dialog on the main thread. The loading dialog is shared by the cache-clearing
 * task and the update check.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.NetUtilityManager;
import com.oblarel.net.bean.NetVersion;
import com.oblarel.service.UpdateService;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONObject;

public class AccountSettingActivity extends BaseActivity {
    private TextView tvAccountSetting;
    private TextView tvPushNotification;
    private TextView tvOrderCenter;
	private TextView tvConnectSNS;
	private TextView tvSwitchMapMode;
	private View viewSwitchMapModeSplitLine;
	private TextView tvClearCache;
	private TextView tvBoutiqueTravelToolApp;
	private TextView tvAboutMe;
    private TextView tvFeedback;
    private TextView tvCheckUpdate;
    private TextView tvModifyAccountLabel;
    private TextView tvModifyAccount;
    private TextView tvRating;
	/**
	 * Shared by the cache-clearing task and the update check; each flow shows it before its work
	 * and dismisses it when its result arrives.
	 */
	private LoadAnimationDialog loadAnimationDialog;
	/**
	 * Built on the first click of the clear-cache row and reused afterwards, so its buttons and
	 * task are wired only once.
	 */
	private AlertDialog clearCacheDialog;
	private NetUtilityManager netUtilityManager;
	private NetUserManager netUserManager;
	private Activity activity;
    // 启动模式，为1时隐藏地图模式切换
    private int mode;
    /**
     * Codes carried in Message.arg1: -1 marks a failed connection, which cannot collide with
     * request codes 2 and 3.
     */
    private final int codeNetworkError = -1;
    private final int requestPassword = 3;
    private final int requestVersion = 2;
    /**
     * Result codes carried in Message.arg2, set only for the version and password requests.
     */
    private final int resultFailure = 0;
    private final int resultSuccess = 1;
    /**
     * Seeded from the launching intent, then overwritten in onResume whenever a local user is
     * stored; passed on to PersonInfoActivity.
     */
    private String userName;
    private String userAvatarUrl;
    // 密码是否为第三方账号的密码
    private boolean isSnsPassword;
    private boolean hasGoogleMaps = true; // 是否存在Google地图库

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_settings_activity);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is absent, so only an explicit 1 hides the map-mode
            // row in initViews.
            mode = intent.getIntExtra("key_mode", -1);
            userName = intent.getStringExtra("user_name");
            userAvatarUrl = intent.getStringExtra("user_avatar_url");
        }

        // initViews must run first: it creates netUserManager and sets activity, which onResume
        // and every listener rely on.
        initViews();
		initListeners();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Re-requested on every resume so the password label follows the latest account state; the
        // reply reaches messageHandler through eventListener.
        netUserManager.getChangePasswordPage(eventListener, requestPassword);

        // A local user id of -1 hides every personal row and its split line; any other id shows
        // them and reloads the name and avatar.
        if (UserCenter.getInstance(activity).getLocalUserId() == -1) {
            findViewById(R.id.tvPersonSetting).setVisibility(View.GONE);
            findViewById(R.id.tvSystemSetting).setVisibility(View.GONE);

            findViewById(R.id.viewAccountSettingSplitLine).setVisibility(View.GONE);
            findViewById(R.id.viewModifyAccountSplitLine).setVisibility(View.GONE);
            findViewById(R.id.viewPushNotificationSplitLine).setVisibility(View.GONE);
            findViewById(R.id.viewConnectSNSSplitLine).setVisibility(View.GONE);

            findViewById(R.id.viewFeedbackSplitLine).setVisibility(View.GONE);
            tvAccountSetting.setVisibility(View.GONE);
            tvPushNotification.setVisibility(View.GONE);
            tvModifyAccount.setVisibility(View.GONE);
            tvConnectSNS.setVisibility(View.GONE);

            tvFeedback.setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvPersonSetting).setVisibility(View.VISIBLE);
            findViewById(R.id.tvSystemSetting).setVisibility(View.VISIBLE);

            findViewById(R.id.viewAccountSettingSplitLine).setVisibility(View.VISIBLE);
            findViewById(R.id.viewModifyAccountSplitLine).setVisibility(View.VISIBLE);
            findViewById(R.id.viewPushNotificationSplitLine).setVisibility(View.VISIBLE);
            findViewById(R.id.viewConnectSNSSplitLine).setVisibility(View.VISIBLE);

            findViewById(R.id.viewFeedbackSplitLine).setVisibility(View.VISIBLE);
            tvAccountSetting.setVisibility(View.VISIBLE);
            tvPushNotification.setVisibility(View.VISIBLE);
            tvModifyAccount.setVisibility(View.VISIBLE);
            tvConnectSNS.setVisibility(View.VISIBLE);

            tvFeedback.setVisibility(View.VISIBLE);

            // Replaces any name and avatar passed in the intent with the stored user's values, so
            // PersonInfoActivity gets current data.
            User currentUser = UserCenter.getInstance(activity).loadCurrentUser();
            userName = currentUser.name;
            userAvatarUrl = currentUser.avatarNorm;
        }
    }

    @Override
    public void onBackPressed() {
        // When this screen is hosted inside a parent activity, back is handed to the parent
        // instead of just finishing this child.
        Activity parentActivity = getParent();
        if (parentActivity != null) {
            parentActivity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        tvAccountSetting = (TextView) findViewById(R.id.tvAccountSetting);
        tvPushNotification = (TextView) findViewById(R.id.tvPushNotification);
        tvOrderCenter = (TextView) findViewById(R.id.tvOrderCenter);
        tvConnectSNS = (TextView) findViewById(R.id.tvConnectSNS);
        tvSwitchMapMode = (TextView) findViewById(R.id.tvSwitchMapMode);
        viewSwitchMapModeSplitLine = findViewById(R.id.viewSwitchMapModeSplitLine);
        tvClearCache = (TextView) findViewById(R.id.tvClearCache);
        tvBoutiqueTravelToolApp = (TextView) findViewById(R.id.tvBoutiqueTravelToolApp);
        tvAboutMe = (TextView) findViewById(R.id.tvAboutMe);
        tvCheckUpdate = (TextView) findViewById(R.id.tvCheckUpdate);
        tvFeedback = (TextView) findViewById(R.id.tvFeedback);
        // Both fields are looked up by the same id, so the label text set by messageHandler lands
        // on the same view that handles the modify-account click.
        tvModifyAccountLabel = (TextView) findViewById(R.id.tvModifyAccount);
        tvModifyAccount = (TextView) findViewById(R.id.tvModifyAccount);
        tvRating = (TextView) findViewById(R.id.tvRating);

        // Probes for the map library class by reflection; if the class cannot be loaded,
        // hasGoogleMaps becomes false.
        try {
            Class.forName("com.google.android.maps.MapActivity");
        } catch (ClassNotFoundException e) {
            hasGoogleMaps = false;
        }

        loadAnimationDialog = new LoadAnimationDialog(this);

        netUserManager = new NetUserManager(this);

        // Stored as a Context for the anonymous listeners, the handler and the async tasks, which
        // cannot use a plain this.
        activity = this;

        // Mode 1 hides the map-mode row together with its split line, so no empty divider is left
        // behind.
        if (mode == 1) {
            tvSwitchMapMode.setVisibility(View.GONE);
            viewSwitchMapModeSplitLine.setVisibility(View.GONE);
        }
    }

    private void initListeners() {
        tvAccountSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
				intent.setClass(activity, PersonInfoActivity.class);
                // Passes the name and avatar as they stood at the last onResume.
                intent.putExtra("user_name", userName);
                intent.putExtra("user_avatar_url", userAvatarUrl);
				startActivity(intent);
			}
		});

        tvPushNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(activity, PushNotificationSettingActivity.class);

                startActivity(intent);
            }
        });

        tvModifyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(activity, ModefyAccountPasswordActivity.class);
                // Reflects the last password reply; before any reply arrives it keeps its default
                // of false.
                intent.putExtra("is_sns_password", isSnsPassword);
                startActivity(intent);
            }
        });

        tvRating.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // 跳转至应用市场
                try {
                    // Opens the store page for this package; if no app can handle the market URI,
                    // startActivity throws and the catch shows a toast instead.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Utility.showToast((Context) activity, R.string.toast_un_install_app_store);
                }
            }
        });

		tvOrderCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				intent.setClass(activity, WebViewActivity.class);
				// Tells WebViewActivity to enable script loading for the order page.
				intent.putExtra("isLoadJS", true);
				String orderUrl = "https://web.travelapp.example/orders/";

				intent.putExtra("url", orderUrl);
				startActivity(intent);
                // Slides the web view in from the left while this screen stays still.
                overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
			}
		});

        tvConnectSNS.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(activity, SNSSettingsActivity.class);
                startActivity(intent);
            }
        });

		tvSwitchMapMode.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				intent.setClass(activity, SwitchMapModeActivity.class);
				startActivity(intent);
			}
		});

		tvClearCache.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The dialog is created once; on later clicks only the show check below runs.
				if (clearCacheDialog == null) {
					clearCacheDialog = new AlertDialog.Builder(activity,
							R.style.OblaRelAlerDialogStyle).create();
					clearCacheDialog.setTitle(R.string.tv_prompt);
					clearCacheDialog.setIcon(0);
					clearCacheDialog.setMessage(getString(R.string.tv_confirm_clear_cache));
					clearCacheDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
									// Cancel just closes the dialog, so no cache is touched.
									dialog.cancel();
								}
							});
					clearCacheDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_confirm),
							new DialogInterface.OnClickListener() {
								@Override
								@Instrumented
								public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);

									// Deletes the cache directory off the main thread;
									// onPreExecute and handleResult run on the UI thread around
									// it.
									AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
										@Override
										protected void onPreExecute() {
											super.onPreExecute();
											// Guarded so a dialog already on screen, for example
											// from an update check, is not shown a second time.
											if (!loadAnimationDialog.isShowing()) {
												loadAnimationDialog.showAnimated();
											}
										}

										@Override
										protected Boolean doInBackground(Void... params) {
											return clearCache(params);

										}

										@Override
										protected void onPostExecute(Boolean result) {
											handleResult(result);
										}

										protected Boolean clearCache(Void... params) {
											// The boolean from the recursive delete decides which
											// toast handleResult shows.
											return PathUtility.deleteRecursive(PathUtility.getCacheDir());
										}

										protected void handleResult(Boolean result) {
											// Called from onPostExecute, so the dialog dismissal,
											// the toast and the analytics event all happen on the
											// UI thread.
											super.onPostExecute(result);
											if (loadAnimationDialog.isShowing()) {
												loadAnimationDialog.dismissAnimated();
											}
											if (result) {
												Utility.showToast((Context) activity, R.string.toast_clear_cache_succeed);
											} else {
												Utility.showToast((Context) activity, R.string.toast_clear_cache_failure);
											}
											// 统计清除缓存事件
                                            TCAgent.onEvent(activity, getString(R.string.talking_data_clear_cache));
										}
									};
                                    task.execute();

								}
							});
				}
				// Prevents a second show while the confirmation is already open.
				if (!clearCacheDialog.isShowing()) {
					Utility.showDialogWithOblaRelStyle(clearCacheDialog);
				}
			}
		});


		tvBoutiqueTravelToolApp.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				intent.setClass(activity, BoutiqueTravelToolAppActivity.class);
				startActivity(intent);
			}
		});

        tvAboutMe.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(activity, AboutMeActivity.class);
                startActivity(intent);
            }
        });

        tvCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Starts the version request; the result arrives later in messageHandler.
                checkUpdate();
            }
        });

        tvFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(activity, NotificationAndPrivateMessageActivity.class);
                intent.putExtra("friendshipStatus", true);
                // Opens the private-message tab of a conversation with a fixed user id and display
                // name.
                intent.putExtra("user_id", 2387716150L);
                intent.putExtra("user_name", "官方客服");
                intent.putExtra("currentTab", "private_message");
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on the network layer's thread, so it touches no views: it only builds Messages and
     * posts them to messageHandler.
     */
    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int requestCode) {
        }

        @Override
        public void onReturnValues(String values, int requestCode, int returnCode) {

            // Logs every reply, including the raw body.
            Logger.e("requestCode = " + requestCode + "; values = " + values + "; returnCode = " + returnCode);

            Message messageData = new Message();
            // A returnCode of 0 sends two messages: first one with arg1 -1 for the network toast,
            // then the normal one, which gets arg2 = failure because 0 is not 200.
            if (returnCode == 0) {// 网络连接失败
                messageData.arg1 = codeNetworkError;
                messageHandler.sendMessage(messageData);
                // A Message that has been sent belongs to the queue and cannot be reused, so a
                // fresh one is made for the second send.
                messageData = new Message();
            }

            // Request codes other than 2 and 3 still get a message, with no arg2 or obj set; the
            // handler matches none of its branches for them.
            messageData.arg1 = requestCode;

            if (requestCode == requestVersion) {
                messageData.arg1 = requestCode;
                if (returnCode == 200) {
                    // On HTTP 200 the body is parsed into a NetVersion; any other code marks the
                    // request as failed.
                    messageData.obj = BeanFactory.parseVersion(values);
                    messageData.arg2 = resultSuccess;
                } else {
                    messageData.arg2 = resultFailure;
                }
            }

            if (requestCode == requestPassword) {
                messageData.arg1 = requestCode;
                if (returnCode == 200) {
                    // The raw JSON text is passed through and parsed on the main thread by the
                    // handler.
                    messageData.obj = values;
                    messageData.arg2 = resultSuccess;
                } else {
                    messageData.arg2 = resultFailure;
                }
            }

            messageHandler.sendMessage(messageData);

        }

        @Override
        public void onReturnBytes(byte[] values, int requestCode, int returnCode) {
        }
    };

    /**
     * Created in a field initializer while the activity is constructed on the main thread, so it
     * binds to the main looper and may update views.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 处理网络问题
            if (msg.arg1 == codeNetworkError) {
                Utility.showToast((Context) activity, R.string.toast_error_network);
            }

            // Only a successful password reply changes the label; failures leave the previous text
            // and isSnsPassword as they were.
            if (msg.arg1 == requestPassword && msg.arg2 == resultSuccess) {
                try {
                    JSONObject result = new JSONObject((String) msg.obj);

                    if (result != null) {
                        // optBoolean returns false when the key is missing, so such a reply is
                        // treated as a third-party-account password.
                        boolean hasUsablePassword = result.optBoolean("has_usable_password");

                        if (hasUsablePassword) {
                            isSnsPassword = false;
                            tvModifyAccountLabel.setText(getResources().getString(R.string.tv_modify_account_password));
                        } else {
                            isSnsPassword = true;
                            tvModifyAccountLabel.setText(getResources().getText(R.string.tv_modify_account_sns_password));
                        }
                    }

                } catch (Exception exception) {
                }
            }

            if (msg.arg1 == requestVersion) {
                // Dismissed for both success and failure, ending the loading state that
                // checkUpdate began.
                loadAnimationDialog.dismissAnimated();

                if (msg.arg2 == resultSuccess) {

                    final NetVersion version = (NetVersion) msg.obj;
                    // An update is offered only when the server's version is neither the text
                    // "null" nor the installed version name; for example, a server value of 2.1
                    // against an installed 2.0 shows the dialog, while equal names show the
                    // up-to-date toast.
                    if (!version.new_version.equals("null") && !version.new_version.equals(Utility.getAppVersionName(activity))) {

                        AlertDialog alertDialog = new AlertDialog.Builder(AccountSettingActivity.this, R.style.OblaRelAlerDialogStyle).create();
                        alertDialog.setTitle(R.string.tv_prompt);
                        alertDialog.setIcon(0);
                        alertDialog.setMessage(version.prompt);
                        // Not cancelable, so the user must pick either cancel or confirm.
                        alertDialog.setCancelable(false);

                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.cancel();
                            }
                        });

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);

                                Intent intent = new Intent();
                                // The server-supplied download address goes to UpdateService,
                                // which is started from the confirm button.
                                intent.putExtra("download_url", version.download_url);
                                intent.setClass(AccountSettingActivity.this, UpdateService.class);
                                // 启动升级Service
                                startService(intent);
                            }
                        });

                        // a screen that has closed has no window left to show it in
                        if (!alertDialog.isShowing() && !isFinishing()) {
                            Utility.showDialogWithOblaRelStyle(alertDialog);
                        }
                    } else {
                        Utility.showToast((Context) activity, R.string.toast_check_version);
                    }
                }
            }
        }
    };

    public void checkUpdate() {
        // A new manager is made on each check, using the application context.
        netUtilityManager = new NetUtilityManager(getApplicationContext());

        AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the UI thread before the request and dismissed in messageHandler once
                // the version reply arrives.
                loadAnimationDialog.showAnimated();
            }

            @Override
            protected Void doInBackground(String... params) {
                return checkVersionInBackground(params);
            }

            protected Void checkVersionInBackground(String... params) {
                //检查版本
                String versionName = params[0];
                // Only sends the request from the background thread; the reply comes
                // asynchronously through eventListener, so the task itself returns null.
                netUtilityManager.checkVersion(versionName, requestVersion, eventListener);
                return null;
            }
        };
        // The installed version name is read on the UI thread and handed to the task as params[0].
        asyncTask.execute(Utility.getAppVersionName(activity));
    }

}
