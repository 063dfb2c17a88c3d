/*
 * Shows a non-cancelable prompt about a failed save and sends the user's choice to
 * UploadSpotService over its AIDL interface. onCreate binds the service and reads the "failnum"
 * and "tripfail" extras, which choose the message and the retry action. When the binder arrives,
 * the activity registers a callback whose methods all do nothing. onDestroy unregisters it and
 * unbinds. Each button finishes the activity, calling the service only if it is already connected.
 */
package com.oblarel.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;

import com.oblarel.R;
import com.oblarel.service.IUploadService;
import com.oblarel.service.IUploadServiceCallback;
import com.oblarel.service.UploadSpotService;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class UploadTipsDialogActivity extends BaseActivity {
    /**
     * -1 means the intent carried no failure count.
     */
    private int failNum = -1;
    private boolean tripFailed;
    private IUploadService uploadService;
    private AlertDialog tipsDialog;
    /**
     * uploadService stays null until binding completes, so a button pressed before then skips the
     * service call.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uploadService = IUploadService.Stub.asInterface(service);
            try {
                uploadService.registerCallback(uploadServiceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every method is empty; the callback is only registered and unregistered around the service
     * connection.
     */
    private IUploadServiceCallback uploadServiceCallback = new IUploadServiceCallback.Stub() {

        @Override
        public void onSegmentProgress(int total, int current)
                throws RemoteException {
        }

        @Override
        public void onProgress(int total, int finish) throws RemoteException {
        }

        @Override
        public void onFileUploaded(String localFileUri, String res) throws RemoteException {

        }

        @Override
        public void onFileUploadedWithUrl(String serverUri, String localFileUri, String imageUrl) throws RemoteException {
        }

        @Override
        public void onShareUrl(String url) throws RemoteException {
        }

        @Override
        public void onUploadFail(int errorId) throws RemoteException {

        }

        @Override
        public void onUploadStart() throws RemoteException {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding is asynchronous, so the dialog is shown before the service is connected.
        bindService(new Intent(this, UploadSpotService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        failNum = getIntent().getIntExtra("failnum", -1);
        tripFailed = getIntent().getBooleanExtra("tripfail", false);
        showTipsDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A RemoteException here is ignored because the activity is being destroyed anyway.
        if (uploadService != null) {
            try {
                uploadService.unregisterCallback(uploadServiceCallback);
            } catch (RemoteException e) {
            }
        }
        unbindService(serviceConnection);
    }

    private void showTipsDialog() {
        tipsDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        tipsDialog.setTitle(R.string.tv_prompt);

        // With no count or a trip failure, the message is a generic retry prompt; otherwise the
        // count is filled in, for example failNum 3 gives "...有3张图片保存出错...".
        String message = (failNum == -1 || tripFailed) ?
                "保存失败，现在就重新尝试保存?" :
                String.format("保存完成，但有%s张图片保存出错，重新保存这些图片?", failNum);

        tipsDialog.setMessage(message);
        tipsDialog.setIcon(0);
        tipsDialog.setCancelable(false);
        // The negative slot holds the retry action.
        tipsDialog.setButton(DialogInterface.BUTTON_NEGATIVE,  "马上重试", new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                // Without a connection the prompt rebuilds and reshows itself, so the user stays
                // on it until online or they give up.
                if (Utility.isNetworkConnected(getApplicationContext())) {
                    if (uploadService != null) {
                        try {
                            // A trip failure calls start(); a partial image failure calls
                            // cancel().
                            if (tripFailed) {
                                uploadService.start();
                            }  else {
                                uploadService.cancel();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    tipsDialog.dismiss();
                    finish();
                } else {
                    showTipsDialog();
                }
            }
        });
        // The positive slot holds the give-up action. It clears the cached share URL and both
        // image counters in SpotOfflineCachePreference, then calls retry() on the service if it is
        // connected.
        tipsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "放弃", new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                SpotOfflineCachePreference spotOfflineCachePreference = SpotOfflineCachePreference.getInstance(getApplicationContext());
                spotOfflineCachePreference.setSpotShareUrl("");
                spotOfflineCachePreference.setSpotImageSuccessTotal(0);
                spotOfflineCachePreference.setSpotImageTotal(0);
                if (uploadService != null) {
                    try {
                        uploadService.retry();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
                finish();
            }
        });

        // Shown through the project helper instead of tipsDialog.show().
        Utility.showDialogWithOblaRelStyle(tipsDialog);
    }


}
